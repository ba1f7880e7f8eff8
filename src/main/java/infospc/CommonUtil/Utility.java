package infospc.CommonUtil;

import java.util.Base64;

public class Utility {

    /**
     * Decodes a Base64 line, such as the one server/infopw holds, into its text.
     */
    public static String debugStr(String str) {
        return new String(Base64.getDecoder().decode(str.trim()));
    }
}
