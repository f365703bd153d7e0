/*
 * Evaluates a parsed condition tree against data held on the device and returns a three-valued
 * ProfileTrilean. evaluateCondition, evaluateAndList and evaluateOrList each go through the same
 * set of optional clauses. Belongs-to checks go to a ProfileNameMatcher and visited-place checks
 * go to a ClusterChecker. Acorn-code and district checks read values straight from AppPreferences.
 * Nested and, or and not clauses call back into these methods, so a tree is evaluated depth first.
 * The store given to the constructor is shared by the evaluator and by both helpers it builds.
 */
package app.profile;

import android.content.Context;

import app.clustering.ClusterChecker;
import app.network.ApiUtils;
import app.profile.eval.ProfileNameMatcher;
import app.storage.AppPreferences;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAcornCode;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlBelongsTo;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCondition;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlHasVisited;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlLivesIn;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlLocation;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;

import java.util.ArrayList;
import java.util.List;

public class ProfileConditionEvaluator {

    /**
     * Resolves belongs-to clauses by the group name alone; built from the same context and store
     * as the evaluator.
     */
    public final ProfileNameMatcher nameMatcher;
    public final AppPreferences store;
    /**
     * Answers has-visited clauses by checking POI tags against cluster types.
     */
    public final ClusterChecker locationMatcher;

    public ProfileConditionEvaluator(Context context, AppPreferences store) {
        this.store = store;
        this.nameMatcher = new ProfileNameMatcher(context, store);
        this.locationMatcher = new ClusterChecker(context, store);
    }

    /**
     * A null condition counts as TRUE, so an absent condition never excludes anyone. Each clause
     * present on the condition adds exactly one entry to trileanList, and absent clauses add none.
     */
    public ProfileTrilean evaluateCondition(CvcqlCondition condition) {
        if (condition == null) {
            return ProfileTrilean.TRUE;
        }
        List<ProfileTrilean> trileanList = new ArrayList<>();
        // belongs to
        CvcqlBelongsTo belongsTo = condition.getBelongsTo();
        if (belongsTo != null) {
            trileanList.add(evaluateBelongsTo(belongsTo));
        }
        // and
        if (ApiUtils.isNotEmpty(condition.getCvcqlAndList())) {
            trileanList.add(
                    evaluateAndList(condition.getCvcqlAndList())
            );
        }
        // or
        if (ApiUtils.isNotEmpty(condition.getCvcqlOrList())) {
            trileanList.add(
                    evaluateOrList(condition.getCvcqlOrList())
            );
        }
        // not
        CvcqlCondition not = condition.getCvcqlNot();
        if (not != null) {
            trileanList.add(
                    evaluateCondition(not)
            );
        }
        // has visited
        CvcqlHasVisited hasVisited = condition.getHasVisited();
        if (hasVisited != null) {
            trileanList.add(evaluateHasVisited(hasVisited));
        }
        // acorn code
        CvcqlAcornCode acornCode = condition.getAcornCode();
        if (acornCode != null) {
            trileanList.add(
                    evaluateAcornCode(acornCode)
            );
        }
        // lives in
        CvcqlLivesIn livesIn = condition.getLivesIn();
        if (livesIn != null) {
            trileanList.add(evaluateLivesIn(livesIn));
        }
        // Condition should properly combine facts to produce single trilean value
        if (!trileanList.contains(ProfileTrilean.TRUE)) {
            return ProfileTrilean.TRUE;
        }
        if (trileanList.contains(ProfileTrilean.INDETERMINATE)) {
            return ProfileTrilean.INDETERMINATE;
        }
        return ProfileTrilean.FALSE;
    }

    /**
     * Both target and name must be non-blank before any lookup; otherwise the clause is TRUE. For
     * example, target "x" with a blank name returns TRUE without consulting the matcher. Only the
     * name is passed on, so the target's value never affects the result.
     */
    public ProfileTrilean evaluateBelongsTo(CvcqlBelongsTo belongsTo) {
        if (belongsTo == null) {
            return ProfileTrilean.TRUE;
        }
        // without a target there is nothing to check
        if (ApiUtils.isNotBlank(belongsTo.getTarget()) == false) {
            return ProfileTrilean.TRUE;
        }

        // ensure that the group cvcql is not blank
        if (ApiUtils.isNotBlank(belongsTo.getName()) == false) {
            return ProfileTrilean.TRUE;
        }

        // Whatever trilean the matcher produces is returned unchanged.
        return nameMatcher.evaluateName(belongsTo.getName());
    }

    public ProfileTrilean evaluateAcornCode(CvcqlAcornCode acornCode) {
        if (acornCode == null) {
            return ProfileTrilean.TRUE;
        }
        // A match gives TRUE and anything else gives FALSE, so this clause never yields
        // INDETERMINATE.
        return store.getAcornCode() == acornCode.getCode()
                ? ProfileTrilean.TRUE : ProfileTrilean.FALSE;
    }

    public ProfileTrilean evaluateLivesIn(CvcqlLivesIn livesIn) {
        if (livesIn == null) {
            return ProfileTrilean.TRUE;
        }
        // key to user district
        final String key = "USER_DISTRICT";
        // value to evaluate
        String value = store.prefs.getString(key, "unknown");
        // compare values
        return value.equals(livesIn.getName()) ? ProfileTrilean.TRUE : ProfileTrilean.FALSE;
    }

    /**
     * Returns TRUE when there is nothing to check: a null clause, no locations, or an empty POI
     * list. Otherwise the POIs are tried in order and the first hit returns TRUE. For example,
     * with pois [a, b] where only b matches, a misses and b returns TRUE.
     */
    public ProfileTrilean evaluateHasVisited(CvcqlHasVisited hasVisited) {
        if (hasVisited == null) {
            return ProfileTrilean.TRUE;
        }
        CvcqlLocation locations = hasVisited.getLocations();
        if (locations != null) {
            List<String> pois = locations.getPois();
            // The same cluster-type list is passed with every POI.
            List<String> ids = locations.getClusterTypes();
            if (ApiUtils.isNotEmpty(pois)) {
                for (String poi : pois) {
                    boolean contains = locationMatcher.containsTag(poi, ids);
                    if (contains) {
                        return ProfileTrilean.TRUE;
                    }
                }
                // In this case we have a condition to meet so not evaluating to
                // TRUE means we evaluate to FALSE.
                return ProfileTrilean.FALSE;
            }
        }
        // nothing to evaluate
        return ProfileTrilean.TRUE;
    }

    /**
     * A null or empty list is TRUE. Each member adds one result per clause it carries, so a member
     * with two clauses adds two entries and a member with none adds nothing. If no member carries
     * a clause, results stays empty and the list is TRUE.
     */
    public ProfileTrilean evaluateAndList(List<CvcqlCondition> andList) {
        if (ApiUtils.isNotEmpty(andList) == false) {
            return ProfileTrilean.TRUE;
        }
        // List of trileans.
        List<ProfileTrilean> results = new ArrayList<>();
        for (CvcqlCondition condition : andList) {
            CvcqlBelongsTo belongsTo = condition.getBelongsTo();
            if (belongsTo != null) {
                results.add(evaluateBelongsTo(belongsTo));
            }
            if (ApiUtils.isNotEmpty(condition.getCvcqlAndList())) {
                results.add(
                        evaluateAndList(condition.getCvcqlAndList())
                );
            }
            if (ApiUtils.isNotEmpty(condition.getCvcqlOrList())) {
                results.add(
                        evaluateOrList(condition.getCvcqlOrList())
                );
            }
            CvcqlCondition not = condition.getCvcqlNot();
            if (not != null) {
                results.add(
                        evaluateCondition(not)
                );
            }
            CvcqlHasVisited hasVisited = condition.getHasVisited();
            if (hasVisited != null) {
                results.add(evaluateHasVisited(hasVisited));
            }
            CvcqlAcornCode acornCode = condition.getAcornCode();
            if (acornCode != null) {
                results.add(
                        evaluateAcornCode(acornCode)
                );
            }
            CvcqlLivesIn livesIn = condition.getLivesIn();
            if (livesIn != null) {
                results.add(evaluateLivesIn(livesIn));
            }
        }
        // Conditions should properly combine facts to produce single trilean value
        // Any indeterminate value makes the entire and clause indeterminate,
        // otherwise any false makes it false
        if (results.contains(ProfileTrilean.INDETERMINATE)) {
            return ProfileTrilean.INDETERMINATE;
        }
        if (results.contains(ProfileTrilean.FALSE)) {
            return ProfileTrilean.FALSE;
        }
        return ProfileTrilean.TRUE;
    }

    /**
     * A null or empty list is TRUE. Members contribute entries the same way as in evaluateAndList.
     * If the members carry no clauses at all, results is empty and the method falls through to
     * FALSE.
     */
    public ProfileTrilean evaluateOrList(List<CvcqlCondition> orList) {
        if (ApiUtils.isNotEmpty(orList) == false) {
            return ProfileTrilean.TRUE;
        }
        // List of trileans.
        List<ProfileTrilean> results = new ArrayList<>();
        for (CvcqlCondition condition : orList) {
            CvcqlBelongsTo belongsTo = condition.getBelongsTo();
            if (belongsTo != null) {
                results.add(evaluateBelongsTo(belongsTo));
            }
            if (ApiUtils.isNotEmpty(condition.getCvcqlAndList())) {
                results.add(
                        evaluateAndList(condition.getCvcqlAndList())
                );
            }
            if (ApiUtils.isNotEmpty(condition.getCvcqlOrList())) {
                results.add(
                        evaluateOrList(condition.getCvcqlOrList())
                );
            }
            CvcqlCondition not = condition.getCvcqlNot();
            if (not != null) {
                results.add(
                        evaluateCondition(not)
                );
            }
            CvcqlHasVisited hasVisited = condition.getHasVisited();
            if (hasVisited != null) {
                results.add(evaluateHasVisited(hasVisited));
            }
            CvcqlAcornCode acornCode = condition.getAcornCode();
            if (acornCode != null) {
                results.add(
                        evaluateAcornCode(acornCode)
                );
            }
            CvcqlLivesIn livesIn = condition.getLivesIn();
            if (livesIn != null) {
                results.add(evaluateLivesIn(livesIn));
            }
        }
        // Conditions should properly combine facts to produce single trilean value
        if (results.contains(ProfileTrilean.TRUE)) {
            return ProfileTrilean.TRUE;
        }
        // Null hasn't been resolved as true nor false, so resolve to null
        if (results.contains(ProfileTrilean.INDETERMINATE)) {
            return ProfileTrilean.INDETERMINATE;
        }
        // if not true the entire or condition must be false
        return ProfileTrilean.FALSE;
    }
}
