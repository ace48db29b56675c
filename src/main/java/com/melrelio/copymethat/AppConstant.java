package com.melrelio.copymethat;

/**
 * Constants shared by the browser view and the search history.
 */
public class AppConstant {

    /**
     * Loaded as "javascript:" + button_code by the add button. It defines cmtDisplayServerResponse(msg),
     * which shows msg in a box the user can close, then hands the page's info (url, title, html) to
     * the app as a flat JSON object of strings. It holds no '%' or '#', since it runs as a javascript: URL.
     */
    public static final String button_code =
            "(function(){"
            + "window.cmtDisplayServerResponse=function(msg){"
            + "var old=document.getElementById('cmt_server_response');"
            + "if(old){old.parentNode.removeChild(old);}"
            + "var box=document.createElement('div');"
            + "box.id='cmt_server_response';"
            + "box.setAttribute('style','position:fixed;top:10px;left:10px;right:10px;z-index:2147483647;"
            + "background:rgb(255,255,255);color:rgb(0,0,0);border:2px solid rgb(46,125,50);padding:12px;font:16px sans-serif;');"
            + "var close=document.createElement('button');"
            + "close.textContent='Close';close.style.cssFloat='right';"
            + "close.onclick=function(){box.parentNode.removeChild(box);};"
            + "var text=document.createElement('div');"
            + "text.textContent=msg;"
            + "box.appendChild(close);box.appendChild(text);"
            + "document.body.appendChild(box);"
            + "};"
            + "var info={url:String(location.href),title:String(document.title),"
            + "html:String(document.documentElement.outerHTML)};"
            + "webNativeMessaging.webpageToNative(JSON.stringify(info));"
            + "})();";

    /**
     * Loaded as "javascript:" + share_info_code once a shared page has loaded.
     */
    public static final String share_info_code =
            "(function(){"
            + "if(document.getElementById('cmt_share_info')){return;}"
            + "var note=document.createElement('div');"
            + "note.id='cmt_share_info';"
            + "note.setAttribute('style','position:fixed;bottom:10px;left:10px;right:10px;z-index:2147483647;"
            + "background:rgb(255,248,225);color:rgb(0,0,0);border:2px solid rgb(245,124,0);padding:12px;font:16px sans-serif;');"
            + "note.textContent='To copy this page into your recipes, tap the add button at the top.';"
            + "note.onclick=function(){note.parentNode.removeChild(note);};"
            + "document.body.appendChild(note);"
            + "})();";

    /**
     * Answers [query, [suggestions]]; the encoded query is appended. Not final, so a run can point
     * it at another server.
     */
    public static String URL_SUGGESTION_QUERY = "https://suggestqueries.google.com/complete/search?client=firefox&q=";

    public static final String FILE_PREFERENCE_NAME = "search_history";

    /**
     * Once the history holds MAX_SEARCH_TERMS terms, only its newest, MIN_RANGE to MAX_RANGE, stay.
     */
    public static final int MAX_SEARCH_TERMS = 50;
    public static final int MIN_RANGE = 0;
    public static final int MAX_RANGE = 40;
}
