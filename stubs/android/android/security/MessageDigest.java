// Stand-in for the platform class android.security.MessageDigest that phones with the Google Maps
// v1 add-on carry: not the real class; it has no members, as nothing here calls one.
package android.security;

public class MessageDigest {
}
