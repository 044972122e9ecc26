/*
 * Empty activity; it adds nothing to BaseActivity.
 */
package cn.pelledor.ui.my;

import cn.pelledor.base.BaseActivity;

public class MyFavoriteActvity extends BaseActivity{

}
