package com.ralbedor.accountmanage;

import android.app.Activity;

/**
 * 所有页面（TabMainAct除外）的基类
 */
public class BaseActivity extends Activity {
}
