/*
 * Collects image references and two documentation link strings as shared constants, so views pick
 * an image by field name instead of repeating a path. Each image is a Vaadin ThemeResource, which
 * records a path; the browser fetches the file only when a component using it is rendered, so a
 * wrong path shows up as a missing image, not as an exception here.
 */
package app.ui.resources;

import com.vaadin.server.ThemeResource;

public class ImageResources {

  /**
   * Theme resources resolve against the active theme's folder, so the leading ../ steps up to a
   * sibling theme folder's images directory; every image entry here uses that same prefix.
   */
  public static final ThemeResource topMenuLogo = new ThemeResource("../hivemq/images/topMenuLogo.png");
  public static final ThemeResource logoBlack = new ThemeResource("../hivemq/images/logo_black.png");
  public static final ThemeResource accountIcon = new ThemeResource("../hivemq/images/account_40x40.png");
  public static final ThemeResource sharedSubscriptionsGif = new ThemeResource("../hivemq/images/shared_subscriptions.gif");
  public static final ThemeResource subscriptionIcon96 = new ThemeResource("../hivemq/images/icon_subscription_96.png");
  public static final ThemeResource sharedSubscriptionIcon = new ThemeResource("../hivemq/images/icon_shared_subscription.png");
  public static final ThemeResource sessionAttributesIcon = new ThemeResource("../hivemq/images/session_attributes_icon.png");
  public static final ThemeResource sealImage = new ThemeResource("../hivemq/images/seal_40x53.png");
  public static final ThemeResource clientsMenuIcon = new ThemeResource("../hivemq/images/clients-menu.png");
  public static final ThemeResource subscriptionsMenuIcon = new ThemeResource("../hivemq/images/subscriptions_menu_28x28.png");
  public static final ThemeResource clientGreenIcon = new ThemeResource("../hivemq/images/client-green.png");
  public static final ThemeResource clientRedIcon = new ThemeResource("../hivemq/images/client-red.png");
  /**
   * Plain strings rather than ThemeResource instances, so no theme-relative resolution applies to
   * them.
   */
  public static final String docsUrl = "https://docs.vendor.example/console/latest/";
  public static final String backupRestoreDocsUrl = "https://docs.vendor.example/latest/console/backup-restore.html";
  public static final ThemeResource traceMenuIcon = new ThemeResource("../hivemq/images/trace-menu.png");
  public static final ThemeResource licenseMenuIcon = new ThemeResource("../hivemq/images/license-menu.png");

  public static final ThemeResource evaluationGreenIcon = new ThemeResource("../hivemq/images/evaluation_green.png");
  public static final ThemeResource evaluationYellowIcon = new ThemeResource("../hivemq/images/evaluation_yellow.png");
  public static final ThemeResource evaluationRedIcon = new ThemeResource("../hivemq/images/evaluation_red.png");

}
