/*
 * Declares a public class that has no members of its own.
 */
package a.a.a.a.location;

public class LocationStub {


}
