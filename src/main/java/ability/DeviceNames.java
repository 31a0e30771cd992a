/*
 * Builds a display name from Build.MANUFACTURER and Build.MODEL, avoiding repeating the
 * manufacturer when the model already begins with it.
 */
package ability;

import android.os.Build;
import android.text.TextUtils;

/**
 * Builds a readable device name from the build properties.
 *
 */
public class DeviceNames {

    public static String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The startsWith check is case-sensitive. For manufacturer "abc" and model "abc x1" the
        // result is "Abc X1", while model "x1" gives "Abc x1" with the model left as is.
        if(model.startsWith(manufacturer)) return capitalizeWords(model);
        else return  capitalizeWords(manufacturer) + " " + model;
    }

   /**
    * Uppercases the first letter at the start and after each whitespace, and non-letters do not
    * reset the flag, so "2nd gen" becomes "2Nd Gen". Null or empty input is returned unchanged.
    */
   private static String capitalizeWords(String s){
       if(!TextUtils.isEmpty(s))
       {
           char[] chars = s.toCharArray();
           StringBuilder sb = new StringBuilder();
           boolean capitalizeNext = true;
           for(char d : chars)
           {
               if(capitalizeNext && Character.isLetter(d))
               {
                   sb.append(Character.toUpperCase(d));
                   capitalizeNext = false;
                   continue;
               }

               if(Character.isWhitespace(d))
               {
                   capitalizeNext = true;
               }
               sb.append(d);
           }
           s = sb.toString();
       }
       return s;
   }
}
