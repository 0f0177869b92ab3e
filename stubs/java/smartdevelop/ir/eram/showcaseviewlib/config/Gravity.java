/* Stand-in for the ShowCaseView GuideView library (not served by any registry here): written from this app's calls only. */
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    center
}
