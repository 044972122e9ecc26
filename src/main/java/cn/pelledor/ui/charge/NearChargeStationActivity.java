/*
 * Declares an activity with no members beyond those inherited from BaseActivity.
 */
package cn.pelledor.ui.charge;

import cn.pelledor.base.BaseActivity;

public class NearChargeStationActivity extends BaseActivity{
}
