package base;

import android.app.Activity;

/**
 * The screens' common parent: they use only what Activity itself offers.
 */
public class BaseActivity extends Activity {
}
