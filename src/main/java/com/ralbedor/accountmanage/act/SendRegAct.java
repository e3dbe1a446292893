/*
 * Lets the user register or log in with a phone number, proven by a six-digit code sent to that
 * number by SMS. The send button makes the code, texts it and starts a two-minute timer that
 * clears the code when it runs out. The submit button checks the input and then posts a
 * create-user request on a worker thread. Each request posts its reply to one Handler, keyed by
 * message code (6 create, 11 copy, 0 sign-on). Registering goes create, then copy accounts, then
 * sign on; logging in goes create, then sign on. The code, phone numbers and returned ids sit in
 * fields shared by the listeners, the worker threads and the Handler.
 */
package com.ralbedor.accountmanage.act;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.util.ActivityManager;
import com.ralbedor.accountmanage.util.DateTimeUtil;
import com.ralbedor.accountmanage.util.PreferenceHelper;
import com.ralbedor.accountmanage.util.RESTHelper;
import com.ralbedor.accountmanage.util.UIHelper;
import com.ralbedor.accountmanage.widget.Installation;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册和登陆
 */
public class SendRegAct extends BaseActivity
{
    private static final String TAG = "WelcomeAct";
    CheckBox agree;
    EditText pwd;
    RelativeLayout send;
    EditText phone, number;
    Button sendnumber;
    TextView timecount; // 记时UI
    TimeCount timeco; // 记时控件
    String temp = ""; // 临时激活码
    TextView label; // 注册与登陆内容不一样  新增UI
    Boolean isLogin; // true用户登陆，否则用户注册
    String phonenum = ""; //注册登陆的手机号码
    String sentnum = ""; //激活码发往的手机号码
    String userId="";   
    String accountId="";

    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sendreg);

        Intent intent = getIntent();
        // The caller must put a boolean "isLogin" extra, as SettingAct does, because the value is
        // unboxed in the next check.
        isLogin = (Boolean) intent.getExtras().get("isLogin");

        label = (TextView) findViewById(R.id.label);
        if (isLogin)
        {
            new UIHelper(this).init("用户登陆");
            // If the stored installation id passes the phone-number check, it is taken as the
            // current user and shown in the label.
            String uuId = Installation.id(context);
            if (DateTimeUtil.isPhoneNumberValid(uuId))
            {
                label.setText("用户" + uuId + "已登陆，如需更改当前用户，请重新登陆：(需要发送一条付费短信)");
            } else
            {
                label.setText("已注册用户请登陆：(需要发送一条付费短信)");
            }
        } else
        {
            new UIHelper(this).init("用户注册");
            label.setText("为防止账户信息丢失，建议注册手机号，以后默认使用该手机号登陆。(需要发送一条付费短信)");
        }

        sendnumber = (Button) findViewById(R.id.sendnumber);
        send = (RelativeLayout) findViewById(R.id.Button);
        phone = (EditText) findViewById(R.id.phone);
        number = (EditText) findViewById(R.id.number);

        agree = (CheckBox) findViewById(R.id.agree);

        timecount = (TextView) findViewById(R.id.counttime);
        // Runs 120000 ms with a tick every 1000 ms, so onTick shows whole seconds left, e.g.
        // 119000 / 1000 = 119.
        timeco = new TimeCount(120000, 1000);// 构造两分钟的CountDownTimer对象

        sendnumber.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing first means each press makes a new code, and any earlier code stops
                // matching.
                temp = "";
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 6; i++)
                {
                    // Each digit is appended as text, so leading zeros are kept, e.g. digits
                    // 0,4,8,2,1,3 give "048213".
                    int k = random.nextInt(10);
                    temp += k;
                }
                phonenum = phone.getText().toString().trim();

                SmsManager smsmanger = SmsManager.getDefault();// 实例化SmsManager
                if (DateTimeUtil.isPhoneNumberValid(phonenum))
                {
                    // The sent-callback PendingIntent wraps an empty Intent, and no delivery
                    // intent is passed.
                    PendingIntent mPI = PendingIntent.getBroadcast(SendRegAct.this, 0, new Intent(), 0);
                    smsmanger.sendTextMessage(phonenum, null, "你的激活码是：" + temp, mPI, null);
                    // Records which number got the code, so submit rejects the code if the phone
                    // field was changed after sending.
                    sentnum = phonenum;
                    Toast.makeText(SendRegAct.this, "激活码发送成功!", Toast.LENGTH_LONG).show();
                    // Each successful send starts the two-minute window in which the code is
                    // accepted.
                    timeco.start();// 计时开始
                } else
                {
                    Toast.makeText(SendRegAct.this, "电话格式不正确,请检查！", Toast.LENGTH_LONG).show();
                }
            }
        });

        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                phonenum = phone.getText().toString().trim();
                // The checks run in this order and only the first failing one shows its toast.
                if (!DateTimeUtil.isPhoneNumberValid(phonenum))
                {
                    Toast.makeText(SendRegAct.this, "电话格式不正确,请检查！", Toast.LENGTH_LONG).show();
                } else if (phonenum.length() == 0)
                {
                    Toast.makeText(SendRegAct.this, "请输入电话号码！", Toast.LENGTH_LONG).show();
                } else if (number.getText().toString().trim().length() == 0)
                {
                    Toast.makeText(SendRegAct.this, "请输入激活码！", Toast.LENGTH_LONG).show();
                } else if (!number.getText().toString().equals(temp) || !phonenum.equals(sentnum))
                {
                    Toast.makeText(SendRegAct.this, "激活码不正确！", Toast.LENGTH_LONG).show();
                } else if (!agree.isChecked())
                {
                    Toast.makeText(SendRegAct.this, "请先阅读用户协议！！", Toast.LENGTH_LONG).show();
                } 
                else
                { new Thread(){
            		// The network call runs off the UI thread, and its result comes back through
            		// the Handler.
            		public void run(){
            			createUser(phonenum);
            	}}.start();
              // Stops the timer so onFinish cannot clear the code or toast while the requests are
              // running.
              timeco.cancel();//取消计时
                }
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the timer so onFinish does not toast after the activity is gone.
        timeco.cancel();// 取消计时
    }
    /**
    * 服务器地址
    */
   private String url = "http://server.example:8080/nibiru/userAction!add.do?";
    /**
     * The three endpoints for create, copy-account and sign-on requests. Each is posted through
     * RESTHelper.post by the matching method below.
     */
    private String url2 = "http://server.example:8080/nibiru/userAction!copyUserAccount.do?";
    private String url3 = "http://server.example:8080/nibiru/userAction!signon.do?";
    /**
    * 处理返回数据的Handler
    */
   private Handler handler = new Handler()
   {
       // The Handler is built during construction on the UI thread, so replies are handled there
       // and may touch views and toasts. Codes match the obtainMessage calls in createUser,
       // copyUser and signon, and other codes are ignored.
       public void handleMessage(Message msg)
       {
           switch (msg.what)
           {
               case 0: // 登录
                   signonResponse(msg);
                   break;
               case 6: // 注册用户
            	createUserResponse(msg);
                break;
               case 11: // 拷贝用户账户
            	   copyUserResponse(msg);
                break;
           }
       };
   };

   /**
    * 注册用户返回
    * @param msg
    */
   private void createUserResponse(Message msg)
   {
       // A null obj means RESTHelper.post returned nothing, and the else branch reports that the
       // server did not respond.
       Object obj = msg.obj;
       if (obj !=null)
       {
           String response = obj.toString();
           Log.i(TAG, "response:" + response);
           // A "noLogin" reply is dropped here with no message.
           if (response.equals("noLogin"))
           {
             // 未登录时不处理
           } else
           {
               try
               {
                   JSONObject json = new JSONObject(response);
                   String success = json.getString("success");
                   if (success.equals("true"))
                   {
                        // On success, "obj" holds a nested JSON string that is parsed again to get
                        // the new ids.
                        String obj1 = json.getString("obj"); 
                        JSONObject json2 = new JSONObject(obj1);
                   	userId = json2.getString("userId");
                   	// userId and accountId are kept in fields so signonResponse can save them
                   	// later.
                   	accountId=json2.getString("accountId");
                   	// Registering copies account data from the id saved in preferences to the new
                   	// user, and copyUserResponse then signs on.
                   	if(!isLogin){
                   			 new Thread(){
                   				 public void run()
                   				 {
                   					 String srcUserId = PreferenceHelper.getUserID(context);
                                        copyUser(userId, srcUserId);
                   				 }
                   			 }.start();
                   		 			
                   	}else{
                   		// Logging in stores the phone as the installation id and signs on right
                   		// away, without the copy step.
                   		Installation.updateId(context,phonenum);
                		 //获取默认账户信息
                		 new Thread(){
                			 public void run(){
                				 signon(phonenum);
                			 }
                		 }.start();
                   	}
                       //用户注册成功后 先拷贝同步账户，然后再重新登陆，同步更新数据
                       String msg1 = json2.getString("msg");
                       Toast.makeText(SendRegAct.this, msg1, Toast.LENGTH_LONG).show();
                   } else
                   {
                       String msg1 = json.getString("msg");
                       Toast.makeText(SendRegAct.this, msg1, Toast.LENGTH_LONG).show();
                   }
               } catch (JSONException e)
               {
                   e.printStackTrace();
               } catch (IOException e)
               {
                   // Installation.updateId throws a checked IOException, and that is why this
                   // catch compiles.
                   e.printStackTrace();
               }
           }
       } else
       {
           Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
       }
	
}
   

   /**
    * 账户信息同步返回
    *   
    * @param msg
    */
   private void copyUserResponse(Message msg) 
   {
       Object obj = msg.obj;
       if (obj != null)
       {
           String response = obj.toString();
           // On success, the id is updated and sign-on runs. On failure, only the server's "msg"
           // is shown.
           Log.i(TAG, "response:" + response);
           if (response.equals("noLogin"))
           {
             // 未登录时不处理
           } else
           {
               try
               {
                   JSONObject json = new JSONObject(response);
                   String success = json.getString("success");
                   if (success.equals("true"))
                   {
                       //用户账户信息同步成功后 重新登陆，同步更新数据
                       Installation.updateId(context,phonenum);
                       new Thread()
                       {
                           public void run()
                           {
                               signon(phonenum);
                           }
                       }.start();
                   } else
                   {
                       String msg1 = json.getString("msg");
                       Toast.makeText(SendRegAct.this, msg1, Toast.LENGTH_LONG).show();
                   }
               } catch (JSONException e)
               {
                   e.printStackTrace();
               } catch (IOException e)
               {
                   e.printStackTrace();
               }
           }
       } else
       {
           Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
       }
	
}
   

   /**
    * 用户登录返回
    *
    * @param msg
    */
   private void signonResponse(Message msg)
   {

       Object obj = msg.obj;
       if (obj != null)
       {
           String response = obj.toString();
           Log.i(TAG, "response:" + response);
           // 判断是否未登录
           if (response.equals("noLogin"))
           {
               // Unlike the other two replies, "noLogin" here is reported as the server not
               // responding.
               Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
           } else
           {
               JSONObject json;
               try
               {
                   json = new JSONObject(response);
                   // getString throws before anything is saved, so a reply without "rows" leaves
                   // preferences unchanged and shows a login failure.
                   String rows = json.getString("rows");
                   // 保存用户信息
                   PreferenceHelper.setUserID(context, userId,accountId);
                   PreferenceHelper.setAccountID(context, accountId);
                   Intent intent = new Intent("com.ralbedor.accountmanage.broadcast2");
                   sendBroadcast(intent);
                   //json字符串保存在本地
                   PreferenceHelper.setAccountList(context, rows);
                   Intent intent2 = new Intent("com.ralbedor.accountmanage.broadcast1");
                   sendBroadcast(intent2);   
                   // Broadcast6 makes SettingAct refresh its id and registration display.
                   Intent intent3 = new Intent("com.ralbedor.accountmanage.broadcast6");
                   sendBroadcast(intent3);   
                   Toast.makeText(this, "登录成功！", 5).show();
                 //退出当前页面
                   ActivityManager.getInstance().finishOneActivity(this);
               } catch (JSONException e)
               {
                   Toast.makeText(this, "登录失败！", 5).show();
                   e.printStackTrace();
               }
           }
       } else
       {
           Toast.makeText(context, "服务器无响应", Toast.LENGTH_SHORT).show();
       }

   }
   

   /**
    * 创建一个用户
    *
    * @param name
    */
   public void createUser(String name)
   {

       // Sends the phone number as the user name with a fixed password and confirmation. It must
       // run off the UI thread, and its possibly null result is sent to the Handler as code 6.
       List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("user.name", name));
       params.add(new BasicNameValuePair("user.password", "admin"));
       params.add(new BasicNameValuePair("repassword", "admin"));
       String result = RESTHelper.post(url, params);
       Message msg = handler.obtainMessage(6, result);
       handler.sendMessage(msg);
   }
   

   /**
    * 拷贝用户账户信息
    *
    * @param Id
    */
   public void copyUser(String Id,String Ids)
   {

       // Id is the new user's id and Ids is the source user id from preferences. The result goes
       // to the Handler as code 11.
       List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("user.id", Id));
       params.add(new BasicNameValuePair("user.ids", Ids));
       String result = RESTHelper.post(url2, params);
       Message msg = handler.obtainMessage(11, result);
       handler.sendMessage(msg);
	
}

   /**
    * 用户登录
    *
    * @param name
    */
   public void signon(String name)
   {

       // Signs on with the phone number and the same fixed password used at creation. The result
       // goes to the Handler as code 0.
       List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("user.name", name));
       params.add(new BasicNameValuePair("user.password", "admin"));
       String result = RESTHelper.post(url3, params);
       Message msg = handler.obtainMessage(0, result);
       handler.sendMessage(msg);
   }

    // 定义一个倒计时的内部类
    class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish()
        {// 计时完毕时触发
            // Clearing the code at expiry makes any later submit fail the code check until a new
            // code is sent.
            temp = "";
            Toast.makeText(SendRegAct.this, "超时，需要重新发送激活码！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {// 计时过程显示
            timecount.setText("倒计时：" + millisUntilFinished / 1000 + "秒");
        }
    }
}
