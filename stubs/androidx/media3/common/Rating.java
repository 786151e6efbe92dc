// Stand-in for Media3's Rating (Media3 is not served here): the type that controllers send.
package androidx.media3.common;

public abstract class Rating {
}
