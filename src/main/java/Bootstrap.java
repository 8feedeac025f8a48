/**
 * Created first thing by MenuScreen's static block: sets the resource loader up (its cache and
 * the four group sizes) before the block resets the loader's resume point.
 */
public final class Bootstrap {
    public Bootstrap() {
        MenuScreen.initTables();
    }
}
