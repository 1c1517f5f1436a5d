/*
 * Calls the macOS NSProcessInfo activity API through the ca.weblite.objc bridge. beginActivity
 * opens an activity and returns its Proxy token, and endActivity must later be given that same
 * token to close it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

/**
 * Implements the energy manager method: tell macOS to temporarily defer sleeping and/or App Napping
 */
public class EnergyManager
{
  public static Proxy beginActivity(String why)
  {
    //see NSActivity in Foundation
    ConsolePanel.writeLine("macOS ENERGY MANAGEMENT: APP will prevent macOS from sleeping while data processing and will not go in App Nap...");
    // The options mask and the caller's reason string are passed to
    // beginActivityWithOptions:reason:, whose returned object is the token.
    return Client.getInstance().sendProxy("NSProcessInfo", "processInfo", new Object[]{})
            .sendProxy("beginActivityWithOptions:reason:", 0xFFFFFFL, why);
  }

  public static void endActivity(Proxy activity)
  {
    // A null token is skipped without any call or log line.
    if (activity != null)
    {
      ConsolePanel.writeLine("macOS ENERGY MANAGEMENT: data processing has finished, APP may nap now and macOS may sleep now...");
      Client.getInstance().sendProxy("NSProcessInfo", "processInfo", new Object[]{})
              .send("endActivity:", activity);
    }
  }
}
