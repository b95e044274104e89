/*
 * Exposes a Map's entries as rows with two columns, key and value, on top of AbstractList's row
 * cursor. The constructor copies the entry set into an array, and getValue turns a column label
 * into an index and reads the entry at currentRow() minus one, so rows here count from 1.
 */
package COM.AldeNo.Util;

import java.util.HashMap;
import java.util.Map;

public class MapList extends AbstractList
{
   private static final int m_iKey         = 0;
   private static final int m_iValue       = 1;
   
   /**
    * Shared label-to-index table; its key set is also passed to AbstractList as the column names.
    */
   private static final Map m_mLabel       = new HashMap();
   
   static
   {
      m_mLabel.put( "key"         , new Integer( m_iKey        ) );
      m_mLabel.put( "value"       , new Integer( m_iValue      ) );
   }
  
   private Object[] m_aObject;
   
   public MapList( String sName, Map oMap )
   {
      super( m_mLabel.keySet(), sName, oMap.size() );
      
      // Row order is the map's iteration order at construction time, and later changes to the map
      // are not seen.
      m_aObject = oMap.entrySet().toArray();
   }
  
   public Object clone() throws CloneNotSupportedException
   {
      return( super.clone() );
   }
   
   public void flush()
   {
      super.flush();

      // After flush, getValue returns null, because the failed array access is caught.
      m_aObject = null;
   }

   public String getValue( String columname ) throws NoSuchFieldException
   {     
      String result = null;
      Integer iLabel; 
      // An unknown label throws NoSuchFieldException. A null key or value, a non-positive row or
      // any exception during lookup yields null.
      if( ( iLabel=(Integer)m_mLabel.get( columname)  ) == null ) throw new NoSuchFieldException( columname );
      
      try
      {
         int iIndex;
         if( (iIndex=currentRow()) > 0 )
         { 
            Map.Entry oEntry = (Map.Entry)m_aObject[ iIndex-1];
            Object oObject;
            
            switch( iLabel.intValue() )
            {
               case m_iKey         : if( (oObject=oEntry.getKey()  ) != null ) result = oObject.toString();
                                     break;
                                     
               case m_iValue       : if( (oObject=oEntry.getValue()) != null ) result = oObject.toString();
                                     break;
            }            
         }
      }
      catch( Exception exception )
      {
      }

      return( result );
   }
}
