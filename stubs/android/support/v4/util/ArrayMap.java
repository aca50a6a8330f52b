// Stand-in for a class of the old support library (support-v4) that viewpropertyobjectanimator
// 1.4.5 uses: support-v4 would duplicate AndroidX classes on the classpath. AndroidX's ArrayMap
// is the same map.
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {

    public ArrayMap() {
        super();
    }
}
