package COM.AldeNo.Util;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A map whose keys are ordered by the length of their text, shortest first; keys of one length
 * in their natural order.
 */
public class KeyLengthOrderedMap extends TreeMap
{
    /** iSize is the number of keys expected; a tree sets no room aside for them. */
    public KeyLengthOrderedMap( int iSize )
    {
        super( Comparator.comparing( ( Object oKey ) -> oKey.toString().length() ).thenComparing( Object::toString ) );
    }
}
