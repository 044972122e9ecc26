package cn.pelledor;

/**
 * Class just to illustrate the manifest permission
 */
public final class Manifest {
    /**
     * Name of the permission string used by the Baidu location service.
     */
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
