/*
 * Holds JavaScript source text; none of it runs until a caller executes it in the browser.
 */
package app.ui.resources;

public class ScriptSnippets {

  public static final String closePopupScript = "try{var popup = document.getElementsByClassName('v-window')[0]; popup.parentElement.removeChild(popup);} catch (e) {console.log(e);}";

  /**
   * Removes iframes backwards because the collection is live: each removal shrinks it, and forward
   * indexing would skip elements.
   */
  public static final String removeOverlayScript = "try{var container = document.getElementsByClassName('v-overlay-container')[0];"
      + " var iframeChildren = container.getElementsByTagName('iframe');"
      + " if(iframeChildren){" + "for(var i = iframeChildren.length - 1; i >= 0; i--){" + "container.removeChild(iframeChildren[i]);" + "}" + "}"
      + "} catch (e) {console.log(e);}";


  /**
   * The unloadScript text is pasted in raw after aboutToClose(), so it must be valid statements,
   * and it runs only if aboutToClose exists.
   */
  public static String buildBeforeUnloadScript(String unloadScript) {
    return "window.onbeforeunload = function (e) { " + "var e = e || window.event; " + "aboutToClose(); " + unloadScript + "};";
  }

}
