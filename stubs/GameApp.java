// Stand-in for the maker's full-version check (not available). The check stays in force:
// this is not the full version.
public class GameApp {

    public static boolean isFullVersion() {
        return false;
    }
}
