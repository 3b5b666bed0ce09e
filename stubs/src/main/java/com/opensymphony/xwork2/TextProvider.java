// Stand-in for the web framework's text provider: the text of an i18n key.
package com.opensymphony.xwork2;

public interface TextProvider {
    String getText(String key);
}
