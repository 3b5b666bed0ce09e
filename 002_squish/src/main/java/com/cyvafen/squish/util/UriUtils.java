package com.cyvafen.squish.util;

import java.net.URI;

public class UriUtils {

    public static String uriToPath(URI uri) {
        String path = uri.getPath();
        
        // Only drive-letter paths such as "/C:/foo" are rewritten; all other paths are returned as
        // they are.
        if (path.matches("^/[a-zA-Z]:/.*")) { // strip initial slash and convert
                                              // slashes to backslashes,
                                              // i.e. convert "/C:/foo/bar" to "C:\foo\bar"
            return path.substring(1).replace("/", "\\");
        }

        return path;
    }
    
}
