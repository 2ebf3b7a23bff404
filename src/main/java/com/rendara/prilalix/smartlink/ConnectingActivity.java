/*
 * Runs the wait screen after smart-link setup. It broadcasts a UDP packet carrying the user ID,
 * Wi-Fi SSID, password and IP to port 8086 on the local subnet while a 120-second countdown runs.
 * A background thread sends the packet every 200 ms until finish() clears isSending. Success
 * arrives either through the bind callback OnRequestToBindDevice or through addSuccessThread
 * finding more devices on the server than ConstantValue.DEVICE_NUM. The success, failure and exit
 * paths all end in finish(), which stops sending and reloads the main screen; onDestroy then
 * closes the socket.
 */
package com.rendara.prilalix.smartlink;

import P2P.SDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.basic.APP;
import com.bean.Device;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prilalix.prilalix.R;
import com.utils.Constants;
import com.utils.ExceptionsOperator;
import com.utils.HttpURLConnectionTools;
import com.utils.LogUtil;
import com.utils.StatusBarUtil;
import com.views.BaseApplication;
import com.views.setting.CustomDialog;
import com.views.Main;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectingActivity extends Activity implements IsdkCallback {
	private Handler mHandler;
	private Runnable mTimer;
	private DatagramSocket socket;
	private InetAddress addr;
	private TextView tvCounting;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static ConnectingActivity instance = null;
	private boolean isSending = true;
	private final String TAG = "ConnectingActivity";
	private Dialog dialog;
	DatagramPacket packet;
	/**
	 * Seconds left for the setTimer countdown; finish() sets it to -1, so that runnable stops
	 * updating, polling and broadcasting.
	 */
	private int count = 120;
	private RelativeLayout tops;
	//判断是否添加成功所用参数
	String params = "?sid=" + Constants.userid + "&cid="
	+ Constants.session_Id;
	String getDevicesServerPath = Constants.ETShostUrl+"/query_dev_info";
	JSONObject json = null;	//服务器返回的JSON字符串进行解析
	/**
	 * Refilled on each addSuccessThread run; its size is compared with ConstantValue.DEVICE_NUM to
	 * detect a newly added device.
	 */
	List<Device> devList = new ArrayList<Device>();

	/**
	 * A 120-second limit with 1-second ticks, started in onCreate; reaching the end counts as a
	 * failed add.
	 */
	private final CountDownTimerUtils countDownTimerUtils = new CountDownTimerUtils(120 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			if(!isFinishing()) {
				// Integer division drops the fraction, so 45300 ms left shows "45s".
				String str = String.valueOf(millisUntilFinished / 1000)
						+ "s";
				tvCounting.setText(str);
			}
			// Stops further ticks once the activity is finishing.
			if(isFinishing()) {
				this.cancel();
			}
		}
		@Override
		public void onFinish() {
			APP.ShowToast(getResources().getString(R.string.add_failure));;
			ConnectingActivity.this.finish();
		}
	};

	@SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_activity_connecting);
        // Hands this activity to SDK, so bind results can come back through OnRequestToBindDevice.
        SDK.setIsdkcall(this);
        BaseApplication.getInstance().addActivity(this);
        tops = (RelativeLayout)findViewById(R.id.top);
        StatusBarUtil.darkMode(this);
        StatusBarUtil.setPaddingSmart(this, tops);
        instance = this;
        mHandler = new Handler();
        tvCounting = (TextView) findViewById(R.id.tvCounting);
        
        // If socket creation fails, socket stays null and every later send fails inside
        // sendBroadcast's catch.
        try{
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        countDownTimerUtils.start();
        
		new Thread(new Runnable() {
			public void run() {
                try {
                	// isSending is cleared only in finish(), which ends this loop; each send
                	// sleeps 200 ms, giving about five packets a second.
                	while (isSending) {
						// Broadcasting needs an IP longer than three characters; otherwise nothing
						// is sent and the loop checks again at once.
						if (ConstantValue.ip.length() > 3) {
							sendBroadcast(getIDBytes(Constants.userid,
									ConstantValue.ssid,
									ConstantValue.password, ConstantValue.ip));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens a non-cancelable exit dialog; the page only closes through that dialog's
			// buttons, handled in onClick.
			dialog = new CustomDialog(ConnectingActivity.this, CustomDialog.DIALOG_EXIT_ADD,null);
			dialog.setCancelable(false);
			if(!isFinishing()) {
				dialog.show();
			}
			// the dialog's buttons decide: Back alone doesn't close the page
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uses the dialog created by the Back key; the two exit buttons close the page, and "continue
	 * wait" only hides the dialog so sending and the countdown go on.
	 */
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.btnExitProblem:
			dialog.dismiss();
			finish();
			break;
		case R.id.btnExit:
			dialog.dismiss();
			count=-1;
			finish();
			break;
		case R.id.btnContinueWait:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Every close path funnels through here: stopping the timer runnable, ending the broadcast
	 * loop and setting count to -1 keep background work from acting on a finished screen.
	 */
	public void finish() {
		try {
			mHandler.removeCallbacks(mTimer);
			isSending = false;
			count = -1;
			Log.d("andy","ConnectingActivity============finish()......结束广播发送");
			// Switches the main activity to view 0 and reloads it; any failure here is logged, and
			// super.finish() still runs.
			APP.GetMainActivity().ShowXView(0);
			Main.Instance.NewMainreLoad();
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		mHandler = null;
		mTimer = null;
		// Closing the socket makes a send still running on the broadcast thread throw, which
		// sendBroadcast swallows.
		socket.close();
		socket = null;
		instance = null;
		super.onDestroy();
	}

	/**
	 * Builds a self-reposting one-second runnable: each tick lowers count, updates the text,
	 * rebroadcasts and polls the server, until count reaches 0 or mHandler is cleared.
	 */
	private void setTimer() {
		try {
			mTimer = new Runnable() {
				@Override
				public void run() {
					count--;
					if (count > -1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
									tvCounting.setText(count
									+ " "
									+ getResources().getString(R.string.sl_seconds_later));

								// Polls the server every tenth second, for example at 110, 100 and
								// 90.
								if (count % 10 == 0) {
									new addSuccessThread().start();
								}
							}
						});
						if (ConstantValue.ip.length() > 3) {
							sendBroadcast(getIDBytes(Constants.userid,
									ConstantValue.ssid,
									ConstantValue.password, ConstantValue.ip));
						}
						// Zero seconds left means no device showed up, so the add is reported as
						// failed.
						if (count == 0) {
							try{
								APP.ShowToast(getResources().getString(
										R.string.add_failure));
							}catch(Exception e){
							    e.printStackTrace();
							}
							finish();
						}
					}
					// onDestroy sets mHandler to null, which is what stops the reposting.
					if (mHandler != null) {
						mHandler.postDelayed(this, 1000);
					}
				}
			};
			mHandler.postDelayed(mTimer, 1000);
		} catch (Exception e) {
			LogUtil.e(TAG, ExceptionsOperator.getExceptionInfo(e));
		}
	}

	//发送UDP广播
	public void sendBroadcast(byte[] userIDBytes) {  
        try {    
			InetAddress broadcastAddress = getBroadcastAddress();
			Log.i("Connectget", broadcastAddress.toString());
            // The packet is built once from the first payload; later calls only set address and
            // port, so the bytes from the first call are sent each time.
            if(packet ==null){
            	packet = new DatagramPacket(userIDBytes, userIDBytes.length);
            }
            packet.setAddress(broadcastAddress);
            packet.setPort(8086);
            socket.send(packet);
       	// Paces the broadcast loop; any exception, including one from a closed or null socket, is
       	// dropped without a log.
       	Thread.sleep(200);
        } catch (Exception e) {
        }    
    }  

	/**
	 * Derives the subnet broadcast address from the current Wi-Fi DHCP lease.
	 */
	public InetAddress getBroadcastAddress() throws UnknownHostException {
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp != null) {
			int broadcast = (dhcp.ipAddress & dhcp.netmask)
					| ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				// DhcpInfo stores the first octet in the low byte, so reading bytes from low to
				// high yields the octets in order.
				quads[k] = (byte) (broadcast >> k * 8 & 0xFF);
			}
			return InetAddress.getByAddress(quads);
		} else {
			// Without DHCP info, fall back to the limited broadcast address.
			return InetAddress.getByName("255.255.255.255");
		}
	}

	//封装广播包数据
	public static byte[] getIDBytes(String userID,String ssid,String pwd,String ip) {
		
		// The JSON is built by string joins with no escaping, so a quote in the SSID or password
		// changes its structure.
		String uStr = " {\"userID\" : \""+userID+"\", \"SSID\" : \""+ssid+"\", \"password\" : \""+pwd+"\", \"IP\" : \""+ip+"\"} ";
		
		Log.d("andy", "userID : " + userID + ", SSID : " + ssid + ", IP : " + ip);
		
		// The cast keeps only the low 16 bits of the UTF-8 byte count, which is the range the
		// 2-byte length field can hold.
		short len = (short) uStr.getBytes(StandardCharsets.UTF_8).length;
        len = htons(len);
       
        // Stored big-endian: a 100-byte payload gives length bytes 0x00 0x64.
        byte[] b = shortToByteArray(len); 
      
		String head = "ZENO";
		String end = "zeno";
		byte b1[] = head.getBytes();
		byte buf[] = new byte[2];
		buf[0] = b[0];
		buf[1] = b[1];
        
		byte ctrl[] = new byte[1];
		ctrl[0] = 0x01;
		// Header is "ZENO", the 2-byte length and a 0x01 control byte, 7 bytes in all.
		byte head2[] = new byte[b1.length + buf.length + ctrl.length];
		System.arraycopy(b1, 0, head2, 0, b1.length);
		System.arraycopy(buf, 0, head2, b1.length, buf.length);
		System.arraycopy(ctrl, 0, head2, b1.length + buf.length, ctrl.length);
        
        // len holds the swapped bytes by now: no size to allocate
        byte[] data = new byte[0];
        try {
			data = uStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  
		byte[] sendBuf = new byte[head2.length + data.length];
		
		System.arraycopy(head2, 0, sendBuf, 0, head2.length);
		System.arraycopy(data, 0, sendBuf, head2.length, data.length);
        

		byte buf3[] = new byte[1];
		buf3[0] = ((byte) 0xFF);
		byte end1[] = end.getBytes();
		// Final layout is header, JSON, 0xFF, "zeno": a 100-byte JSON makes a 112-byte packet.
		byte sendBuf1[] = new byte[sendBuf.length + buf3.length + end.length()];
		
		
		System.arraycopy(sendBuf, 0, sendBuf1, 0, sendBuf.length);
		System.arraycopy(buf3, 0, sendBuf1, sendBuf.length, buf3.length);
		System.arraycopy(end1, 0, sendBuf1, sendBuf.length + buf3.length,
				end1.length);
		
		return sendBuf1;
	}

	/**
	 * Trace for 100: putShort writes {0x64, 0x00}, ReversEndian with true returns an unchanged
	 * copy, getShort reads back 100, so the value is returned as is.
	 */
	public static short htons(short s) {
		byte[] b = new byte[2];

		putShort(b, s, 0);
		byte[] t = ReversEndian(b, 2, true);

		return getShort(t, 0);
	}

	public static short getShort(byte[] buf, int start) {

		// Reads little-endian: buf[start] is the low byte.
		return (short) (((buf[start + 1] & 0xff) << 8) | ((buf[start + 0] & 0xff)));
	}


	public static void putShort(byte[] buf, short value, int start) {
		// Writes little-endian, the mirror of getShort.
		buf[start + 1] = (byte) (value >> 8);
		buf[start + 0] = (byte) (value >> 0);
	}

	private static byte[] shortToByteArray(short s) {
		byte[] shortBuf = new byte[2];
		for (int i = 0; i < 2; i++) {
			// i = 0 takes bits 8 to 15, so the high byte comes first (big-endian).
			int offset = (shortBuf.length - 1 - i) * 8;
			shortBuf[i] = (byte) ((s >>> offset) & 0xff);
		}
		return shortBuf;
	}

	/**
	 * Returns a copy of the first len bytes: unchanged when reversFlag is true, reversed when it
	 * is false.
	 */
	public static byte[] ReversEndian(byte[] b, int len, boolean reversFlag) {
        byte[] data = new byte[len];
        int j;
        for (j = 0; j < len; j++) {
            data[j] = b[j];
        }
        if (!reversFlag) {
            for (j = 0; j < len; j++) {
                byte temp = b[j];
                data[len - j - 1] = temp;
            }
            return data;
        }
        return data;

    }
	
	/**
	 * Queries the server's device list; finding more devices than ConstantValue.DEVICE_NUM (say 3
	 * against 2) counts as a successful add.
	 */
	class addSuccessThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String,Object> map = HttpURLConnectionTools.get(getDevicesServerPath+params);
				// Only NumberFormatException and JSONException are caught; for those the stack
				// trace is printed and this check ends.
				int code = Integer.parseInt(map.get("code").toString());
				switch (code) {
				//请求成功
				case 200:
					json = new JSONObject(map.get("data").toString());
					if(!json.equals("{}")){
						// The device array sits in the "data" field inside the response's own
						// "data" payload.
						String devices = json.getString("data");
					   devList.clear();
					    if (!devices.equals("{}")) {
					          JSONArray objects =JSON.parseArray(devices);
					          for (int i = 0; i < objects.size(); i++) {
					        	  Device dev = JSON.toJavaObject((JSON) objects.get(i), Device.class);
					        	  devList.add(dev);
					        	 
					          }
					      }
				}
				
				Log.i("andy", "从服务器查询到的设备数量===================" + devList.size());
				
				System.out.println("test22    从服务器查询到的设备数量===================" + devList.size() + " " + ConstantValue.DEVICE_NUM);
				
				// The comparison runs only after a 200 response; codes 400 and 500 leave the
				// screen waiting.
				if (devList.size() > ConstantValue.DEVICE_NUM) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clears the flag that is set while the add is pending, then shows
							// success and closes the page on the UI thread.
							ConstantValue.ADD_SUCCESS = false;
							Toast.makeText(
									APP.GetMainActivity(),
									APP.GetMainActivity().getResources()
											.getString(R.string.add_device_success),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
					break;
					
				
                  //请求失败
				case 400:
					break;
					
				  //服务器异常
				case 500:
					
					break;
				}
				
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	
	

	@Override
	public void OnRequestToBindDevice(Bundle bundle) {
		// The callback may run off the UI thread, so the toasts and finish() are posted with
		// runOnUiThread.
		final String result = bundle.getString("result");
		final String sid = bundle.getString("sid");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// "0" is a new bind, "2" a device already bound, and any other value is an unknown
				// error; every branch closes the page.
				if ("0".equals(result)) {
					Toast.makeText(
							ConnectingActivity.this,
							getResources().getString(
									R.string.add_device_success),
							Toast.LENGTH_SHORT).show();
					//添加成功，修改设备名称
					updateDevName(sid);

					finish();
				} else if ("2".equals(result)) {
					Toast.makeText(ConnectingActivity.this,
							result + ",," + sid, Toast.LENGTH_LONG).show();
					Toast.makeText(
							ConnectingActivity.this,
							getResources().getString(
									R.string.device_already_bind),
							Toast.LENGTH_SHORT).show();

					finish();
				} else {
					Toast.makeText(
							ConnectingActivity.this,
							getResources().getString(R.string.Err_Error_Unknow),
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});

	}

	/**
	 * 添加成功后，修改设备的昵称
	 */
	private void updateDevName(final String sid) {
		// Asynchronous GET that gives the newly bound device a fixed name; the page may already be
		// finished when the reply arrives.
		RequestParams params = new RequestParams();
		params.put("sid", sid);
		params.put("devicesname", "N1 Smart Camera");
		HttpUtil.get(Constants.TempHostUrl + "/android/updateDevName", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.d("hjz", "statusCode：" + statusCode);
						if (statusCode == 200) {
							Log.i("hjz", response.toString());

							// Records which device was renamed, then reloads the main screen so
							// the new name shows; error responses are only logged or ignored.
							Constants.devNameIsChanged = true;

							Constants.devNameIsChangedSid = sid;

							APP.GetMainActivity().ShowXView(0);
							if (Main.Instance != null)
								Main.Instance.NewMainreLoad();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.d("andy", "" + responseString);
					}
				});
	}
	
}
