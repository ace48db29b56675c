/*
 * A search term entry; the flag hides its delete button in lists.
 */
package com.melrelio.copymethat;

import java.io.Serializable;

public class SearchHistory implements Serializable {

    public String searchTerm;
    public boolean isGoogleSuggestion;

}
