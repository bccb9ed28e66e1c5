/*
 * Runs the main screen: a connect button, a side drawer that links to policy screens, a menu that
 * opens the server picker, and banner and interstitial ads. Connecting crosses threads. SSConnect
 * resolves the chosen server and builds ssConfig on a worker thread, then posts CONNECT to
 * main_handler, which saves the URL, asks for VPN permission if needed and starts LocalVpnService.
 * Meanwhile a polling runnable switches the button to DISCONNECT once a tunnel interface appears.
 * A separate background location lookup may set CHINA, after which the button only shows the
 * region dialog.
 */
package com.vm.shadowsocks.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.vm.shadowsocks.ChooseRecylerAdapter;
import com.vm.shadowsocks.MySSProfile;
import com.vm.shadowsocks.R;
import com.vm.shadowsocks.core.AppProxyManager;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.core.ProxyConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyMainActivity extends ActionBarActivity implements LocalVpnService.onStatusChangedListener {

    private static final String TAG = MyMainActivity.class.getSimpleName();
    private static String GL_HISTORY_LOGS;
    private Toolbar toolbar;
    private ListView lvLeftMenu;
    private String[] lvs={"Privacy Policy","Terms&Conditions","About us"};
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayAdapter arrayAdapter;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private Button btn_connect;
    private TwoBallLoadAnimationView loding;
    /**
     * Identifies the VPN permission result in onActivityResult.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 1985;
    private static final String CONFIG_URL_KEY = "CONFIG_URL_KEY";
    private Handler main_handler;
    private static final int CONNECT=1;
    private static final int CHINA_USER=2;
    private MenuItem menuitem;
    /**
     * Set once the server picker has been opened, so onStart touches menuitem only after it has
     * been assigned.
     */
    private boolean rec=false;
    private Intent privacy_intent;
    private Intent about_intent;
    private Intent term_intent;
    /**
     * This screen's own record of connection state, set by interface polling and cleared by the
     * button rather than by service callbacks.
     */
    private boolean isConnected=false;
    private Handler stateHandler;
    private Runnable runnable;
    /**
     * Set by readData when the location lookup reports China; after that the connect button only
     * shows the region dialog.
     */
    private boolean CHINA=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        setContentView(R.layout.activity_my_main);
        // Registered here and removed in onDestroy; both callbacks are empty in this class.
        LocalVpnService.addOnStatusChangedListener(this);
        new AppProxyManager(this);
        findview();
        initToolbar();
        // Makes the button show DISCONNECT when a tunnel is already up as the screen opens.
        if(MySSProfile.isVpnUsed()) {
            viewConnected();
            isConnected=true;
        }
        // Taps arrive only after onCreate finishes, so stateHandler and runnable, which are
        // assigned further down, are set by then.
        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAD();
                if(CHINA)
                    show_dialog();
                else if(!isConnected) {
                    SSConnect();
                    // Polling starts at once, alongside the worker thread, and repeats every 100
                    // ms until a tunnel interface appears or viewNotConnected cancels it.
                    stateHandler.postDelayed(runnable, 100);
                }
                else {
                    // Disconnecting does not stop the service directly; it clears the static
                    // IsRunning flag and resets the button.
                    LocalVpnService.IsRunning =false;
                    isConnected=false;
                    btn_connect.setBackgroundResource(R.drawable.green_shape);
                    btn_connect.setText("CONNECT");
                }
            }
        });
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloads after each close so displayAD has an ad ready for the next tap.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        stateHandler=new Handler();
        runnable= new Runnable() {
            @Override
            public void run() {
                if (MySSProfile.isVpnUsed()) {
                    viewConnected();
                    isConnected=true;
                } else
                    stateHandler.postDelayed(this, 100);
            }
        };
        main_handler=new Handler(){
            @Override
            public void handleMessage(Message message) {
                switch (message.what){
                    case CONNECT:
                        // A null address means the DNS lookup failed, so the button comes back
                        // with no connection attempt.
                        if (MySSProfile.ssip == null) {
                            viewNotConnected();
                            break;
                        }
                        // The URL passes through shared preferences and is read back in
                        // startVPNService on the same thread; apply updates the in-memory copy at
                        // once, so that read sees it.
                        setProxyUrl(MySSProfile.ssConfig);
                        Intent intent = LocalVpnService.prepare(getApplicationContext());
                        ProxyConfig.Instance.globalMode=true;
                        // A null intent starts the service at once; otherwise the intent is
                        // launched for a result, which onActivityResult handles under
                        // START_VPN_SERVICE_REQUEST_CODE.
                        if (intent == null) {
                            startVPNService();
                        } else {
                            startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
                        }
                        break;
                    // Sent by readData, this also forces the button back to CONNECT in case a
                    // connection had already been marked up.
                    case CHINA_USER:
                        show_dialog();
                        LocalVpnService.IsRunning =false;
                        isConnected=false;
                        btn_connect.setBackgroundResource(R.drawable.green_shape);
                        btn_connect.setText("CONNECT");
                        break;
                }
            }
        };
        initBanner();
        // Runs last, after main_handler exists, because readData posts to it from its own thread.
        is_China_User();
    }
    private  void displayAD(){
        // If the interstitial has not finished loading, nothing is shown and the connect action
        // goes on regardless.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
    private void viewConnected(){
        loding.setVisibility(View.GONE);
        btn_connect.setVisibility(View.VISIBLE);
        btn_connect.setBackgroundResource(R.drawable.red_shape);
        btn_connect.setText("DISCONNECT");
    }
    private void viewNotConnected(){
        // Stops the polling runnable so a failed attempt does not keep checking interfaces every
        // 100 ms.
        stateHandler.removeCallbacks(runnable);
        loding.setVisibility(View.GONE);
        btn_connect.setVisibility(View.VISIBLE);
    }
    private void SSConnect(){
        // The button stays hidden during the attempt, so it cannot be pressed again until
        // viewConnected or viewNotConnected shows it.
        btn_connect.setVisibility(View.GONE);
        loding.setVisibility(View.VISIBLE);
        Thread getSS_thread= new Thread(new Runnable() {
            @Override
            public void run() {
                // load_ip does a blocking DNS lookup, which is why both steps run here; the
                // handler reads ssip and ssConfig afterwards.
                MySSProfile.load_ip();
                MySSProfile.getSSProfile();
                Message message=new Message();
                message.what=CONNECT;
                main_handler.sendMessage(message);
            }
        });
        getSS_thread.start();
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing this activity.
        moveTaskToBack(false);
    }

    private void initToolbar(){
        toolbar.setTitle("Turbo VPN");
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle=new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.open,R.string.close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // Makes the drawer indicator match the drawer's current open or closed state.
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,lvs);
        lvLeftMenu.setAdapter(arrayAdapter);
        lvLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow the order of lvs: 0 privacy, 1 terms, 2 about.
                switch (i){
                    case 0:
                        startActivity(privacy_intent);
                        break;
                    case 1:
                        startActivity(term_intent);
                        break;
                    case 2:
                        startActivity(about_intent);
                        break;
                }
            }
        });
    }
    private void is_China_User(){
        Thread get_location= new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, whether network, parsing or a missing key, is caught here,
                    // leaving CHINA false so connecting stays allowed.
                    readData();
                }catch (Exception e){
                    System.out.println("Can not get json");
                }
            }
        });
        get_location.start();
    }
    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
    }

    private void initBanner(){
        AdRequest adRequest=new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onLogReceived(String logString) {

    }
    String readProxyUrl() {
        SharedPreferences preferences = this.getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
        // Same file and key as setProxyUrl; an empty string comes back before any URL has been
        // saved.
        String proxyUrl = preferences.getString(CONFIG_URL_KEY, "");
        return proxyUrl;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bar_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        switch (item.getItemId()){
            case R.id.btn_ad:
                Intent intent=new Intent(MyMainActivity.this,ADActivity.class);
                startActivity(intent);
                ret=super.onOptionsItemSelected(item);
                break;
            case R.id.mbtn_choose:
                Intent intent_choose=new Intent(MyMainActivity.this,ChooseActivity.class);
                // Tells onStart to refresh this item's icon when the picker closes.
                rec=true;
                menuitem=item;
                startActivity(intent_choose);
                break;
            default:
                ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }

    void setProxyUrl(String ProxyUrl) {
        SharedPreferences preferences = getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CONFIG_URL_KEY, ProxyUrl);
        editor.apply();
    }

    private void startVPNService() {
        String proxyUrl = readProxyUrl();
        GL_HISTORY_LOGS = null;
        // The service gets the URL through a static field, which is set before startService is
        // called.
        LocalVpnService.ProxyUrl = proxyUrl;
        startService(new Intent(this, LocalVpnService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startVPNService();
            } else
                viewNotConnected();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        LocalVpnService.removeOnStatusChangedListener(this);
        // Stops the polling runnable so it cannot run after the activity is gone.
        stateHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the flag of the chosen server; for example, choose 2 picks drawables[2], the
        // Germany flag.
        if(rec)
            menuitem.setIcon(ChooseRecylerAdapter.drawables[MySSProfile.choose]);
    }

    private void findview(){
        toolbar=(Toolbar)findViewById(R.id.tl_custom);
        mAdView = (AdView) findViewById(R.id.mainadView);
        mDrawerLayout=(DrawerLayout)findViewById(R.id.dl_left);
        lvLeftMenu=(ListView)findViewById(R.id.lv_left_menu);
        btn_connect=(Button)findViewById(R.id.btn_connect);
        loding=(TwoBallLoadAnimationView) findViewById(R.id.loding);
        // The drawer intents are built once here and reused on every tap.
        privacy_intent=new Intent(MyMainActivity.this,PrivacyActivity.class);
        term_intent=new Intent(MyMainActivity.this,TermActivity.class);
        about_intent=new Intent(MyMainActivity.this,AboutActivity.class);
    }



    /**
     * Fetches the device's location as JSON over a blocking HTTP request, so it is run only from
     * the thread in is_China_User.
     */
    public void readData() throws Exception{
        String json="";
        String url1 = "http://freegeoip.net/json/"; // URL to call
        URL url=new URL(url1);
        HttpURLConnection connection=(HttpURLConnection)url.openConnection();
        InputStream inputStream=connection.getInputStream();
        BufferedReader bf=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
        String line;
        JSONObject obj;

        while ((line=bf.readLine())!=null){
            // Lines are joined with no separator, which JSON parsing does not need.
            json+=line;
        }
        if (inputStream!=null)
            inputStream.close();
        // The regex matches a single backslash, so splitting and rejoining removes every backslash
        // before parsing; for example, a\/b becomes a/b.
        String[] strs = json.split("\\\\");
        StringBuffer jsons = new StringBuffer("");
        for (int i = 0; i < strs.length; i++) {
            String str = strs[i];
            jsons = jsons.append(str);
        }
        obj=new JSONObject(jsons.toString());
        // getString throws if either key is missing, and the exception reaches the catch in
        // is_China_User.
        String code=obj.getString("country_code");
        String  name=obj.getString("country_name");
        // Either the code CN or the name China is enough to count as a match.
        if (code.equals("CN")||name.equals("China")){
            Message message=new Message();
            message.what=CHINA_USER;
            // CHINA is set before the message is sent, so button taps are already blocked by the
            // time the handler runs.
            CHINA=true;
            main_handler.sendMessage(message);
        }

    }
    private void show_dialog(){
        AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle("Sorry!!");
        ad.setIcon(R.drawable.first);
        ad.setMessage("Not support your region");

        // The only button closes this activity, the same as the region dialog in FirstActivity.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        ad.show();

    }
}
