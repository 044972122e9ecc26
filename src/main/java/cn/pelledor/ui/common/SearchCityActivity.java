/*
 * Activity with no behaviour of its own beyond what BaseActivity supplies.
 */
package cn.pelledor.ui.common;

import cn.pelledor.base.BaseActivity;

public class SearchCityActivity extends BaseActivity {
}
