/*
 * Shows the installation id and, if it passes the phone-number check, marks the device as
 * registered. From this page the user can open SendRegAct in register or login mode, open the
 * about page, or exit by closing every activity through ActivityManager. A receiver for
 * broadcast6, which SendRegAct sends after a successful sign-on, re-reads the id while this page
 * is open. It is registered in init and unregistered in onDestroy. A Handler, fed by testConnect
 * after a 500 ms delay, writes the PicTransferInstance connection state into the same status view.
 */
package com.ralbedor.accountmanage.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.multicast.PicTransferInstance;
import com.ralbedor.accountmanage.util.ActivityManager;
import com.ralbedor.accountmanage.util.DateTimeUtil;
import com.ralbedor.accountmanage.util.UIHelper;
import com.ralbedor.accountmanage.widget.Installation;

/**
 * 设置页面
 */
public class SettingAct extends BaseActivity
{
    private static final String TAG = "WelcomeAct";
    private RelativeLayout rlSendReg;
    private RelativeLayout rlLogin;
    private ImageView ivSendRegArc;
    private TextView tvUserID;
    private TextView tvConnState;
    private RelativeLayout rlAbout;
    private RelativeLayout rlExit;

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_setting);

        init();
    }

    /**
     * The intent's content is only logged. Any matching broadcast just re-reads the installation
     * id.
     */
    private BroadcastReceiver bcrUserName = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i(TAG, "onReceive:" + action);
            initViewValue();
        }
    };
    

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Pairs with the register call in initReceiver, so the receiver lives exactly as long as
        // this activity.
        unregisterReceiver(bcrUserName);
    }

    private void init()
    {

        new UIHelper(this).init(R.string.setting);

        findViewByIds();
        initViewValue();
        initListener();
        // Registered after the views are found, because the receiver calls initViewValue, which
        // writes to them.
        initReceiver();
    }
    

    private void initReceiver() {

        registerReceiver(bcrUserName, new IntentFilter("com.ralbedor.accountmanage.broadcast6"));
    }
    

    private void findViewByIds() {

        rlSendReg = (RelativeLayout) findViewById(R.id.rlSendReg);
        rlLogin = (RelativeLayout) findViewById(R.id.rlLogin);

        tvUserID = (TextView) findViewById(R.id.tvUserID);
        tvConnState = (TextView) findViewById(R.id.tvConnState);

        ivSendRegArc = (ImageView) findViewById(R.id.ivSendRegArc);
        rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);

        rlExit = (RelativeLayout) findViewById(R.id.rlExit);
    }

    private void initViewValue()
    {
        String uuId = Installation.id(context);
        tvUserID.setText("ID:" + uuId);
        // A registered id hides the arrow and disables the register row. The else branch does not
        // restore them, so they stay that way for the rest of this activity's life.
        if (DateTimeUtil.isPhoneNumberValid(uuId))
        {
            tvConnState.setText("已注册");
            ivSendRegArc.setVisibility(View.INVISIBLE);
            rlSendReg.setClickable(false);
        } else
        {
            tvConnState.setText("未注册");
        }
    }

    private void initListener()
    {
        rlSendReg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, SendRegAct.class);
                // SendRegAct unboxes this extra, so both rows must always set it. false opens
                // registration mode.
                intent.putExtra("isLogin", false);
                startActivity(intent);

            }
        });

        rlLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, SendRegAct.class);
                // true opens login mode, which shows the current id if it is already a phone
                // number.
                intent.putExtra("isLogin", true);
                startActivity(intent);
            }
        });

        rlAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(context, AboutAct.class));
            }
        });

        rlExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes every activity tracked by ActivityManager, not just this one.
                ActivityManager.getInstance().finishAllActivity();
            }
        });
    }

    private void testConnect()
    {
        // The delayed message's code is not read by the Handler, which only checks the connection
        // when the message arrives.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // This status view is also written by initViewValue, so whichever runs last decides
            // the text shown.
            if (PicTransferInstance.getInstance().isConnected())
            {
                // With no device name, generic connected text is shown. Otherwise the device name
                // is shown.
                if (PicTransferInstance.getInstance().getInfo().getDevicename() == null)
                {
                    tvConnState.setText("已连接");
                } else
                {
                    tvConnState.setText(PicTransferInstance.getInstance().getInfo().getDevicename());
                }

            } else
            {
                tvConnState.setText("未连接");
            }

        }
    };
}
