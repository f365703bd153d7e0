/*
 * Represents a subscription whose JSON keys map through the SerializedName annotations, with the
 * subscribed entity kept in the first element of entityMetadata. The int constructor builds a
 * local subscription for one entity id and stamps updatedAt with the current time as an ISO-8601
 * UTC string with milliseconds. Subscriptions are equal when their metadata lists hold the same
 * entity ids in the same order, and they sort with the newest updatedAt first.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The class representation of the Subscription model object.
 */
public class Subscription implements Comparable<Subscription> {
    // Root attributes
    public int id;
    public String type;
    public String value;
    @SerializedName("region_code")
    public String regionCode;
    public String source;
    @SerializedName("entity_metadata")
    public ArrayList<EntityMetadata> entityMetadata;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    public Subscription(int aId) {
        super();
        Log.d("FOL", "Subscription()");
        entityMetadata = new ArrayList<EntityMetadata>();
        entityMetadata.add(new EntityMetadata(aId));
        // Formats in GMT with a literal Z suffix, the same pattern compareTo parses, so timestamps
        // written here order correctly against each other.
        SimpleDateFormat iso8601DateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso8601DateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            updatedAt = iso8601DateParser.format(new Date());
            Log.d("FOL", "updatedAt: " + updatedAt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first metadata entry; -1 means no entity is present.
     */
    public int getEntityId() {
        if (entityMetadata != null && entityMetadata.size() > 0)
            return entityMetadata.get(0).entityId;
        return -1;
    }

    public int getId() {
        return id;
    }

    /**
     * Null when no metadata exists or the first entry carries no data.
     */
    public AudibleItem getAudible() {
        if (entityMetadata != null && entityMetadata.size() > 0)
            return entityMetadata.get(0).data;
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        // ArrayList equality compares entries in order using EntityMetadata.equals, which checks
        // entityId only, so type, data and timestamps are ignored; e.g. two subscriptions for
        // entity 7 made at different times are equal.
        return Objects.equals(entityMetadata, that.entityMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityMetadata);
    }

    @Override
    public int compareTo(Subscription o) {
        // Compares the other's date with this one's, reversing natural order so a later updatedAt
        // sorts first; e.g. this at 10:00 and o at 12:00 on the same day give a positive result,
        // so this goes after o. A missing or unparsable timestamp on either side gives 0, so such
        // an item ties with every other.
        SimpleDateFormat iso8601DateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso8601DateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date lMRDate = iso8601DateParser.parse(o.updatedAt);
            Date thisMRDate = iso8601DateParser.parse(updatedAt);
            return lMRDate.compareTo(thisMRDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "type='" + type + '\'' +
                ", id=" + id +
                ", value=" + value +
                ", regionCode='" + regionCode + '\'' +
                ", source='" + source + '\'' +
                ", entityMetadata=" + entityMetadata +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }

    // Sub-class attributes
    private class EntityMetadata {
        @SerializedName("entity_type")
        public String entityType;
        @SerializedName("entity_id")
        public int entityId;
        /**
         * Payload for the entity; getAudible reads it from the first entry.
         */
        public AudibleItem data;
        /**
         * Separate from the outer updatedAt; the constructor leaves it null.
         */
        public String updatedAt;

        public EntityMetadata(int aId) {
            super();
            entityId = aId;
        }

        /**
         * Equality and hash use entityId only, which Subscription.equals relies on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EntityMetadata that = (EntityMetadata) o;
            return entityId == that.entityId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityId);
        }

        @Override
        public String toString() {
            return "EntityMetadata{" +
                    "entityId=" + entityId +
                    ", entityType='" + entityType + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    '}';
        }
    }
}
