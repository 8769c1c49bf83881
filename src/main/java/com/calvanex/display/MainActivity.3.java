package com.calvanex.display;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private ReceiverServer receiver;
    private Button mirror;
    private Button extend;
    private TextView mode;
    private View floatingKeyboard;
    private LinearLayout panel;
    private LinearLayout panelBody;
    private TextView menuTitle;
    private ScrollView menuScroll;
    private String inputMode="touch";
    private boolean hostInput;
    private VideoSizingMode sizingMode=VideoSizingMode.STRETCH;
    private boolean menuOpen;
    private String menuPage="home";
    private View audioSpeakerTile;
    private View audioMicrophoneTile;
    private TextView audioSpeakerLabel;
    private TextView audioMicrophoneLabel;
    private TextView audioStatusLabel;
    private TextView audioVolumeLabel;
    private SeekBar audioVolumeSlider;
    private TextView audioGainLabel;
    private Button audioExclusiveButton;
    private TextView audioExclusiveLabel;
    private final MicrophoneConsent microphoneConsent = new MicrophoneConsent();
    private final Button[] audioGainButtons = new Button[3];
    private final Handler uiHandler=new Handler(Looper.getMainLooper());
    private final Map<Button,BooleanSupplier> listWakeAvailability = new LinkedHashMap<>();
    private boolean foreground;
    private boolean coworkPicker;
    private boolean accountLabelsResumed;
    private boolean menuTouching;
    /**
     * The auto-hide timer closes the menu only when dialogDepth is zero and no slider is being
     * dragged. Otherwise the menu stays open until resetHide schedules it again.
     */
    private final Runnable hideMenu = () -> { if(dialogDepth==0&&!menuTouching) closeMenu(); };

    private void showPage(String page){
        // Leaving the host list turns off the cowork picker flag and clears the account host
        // labels. The cowork page turns the flag back on.
        if(!page.equals("hosts")){coworkPicker=false;clearAccountHostLabels();}
        // The buttons from the previous page are removed just below, so their entries keyed by
        // Button are dropped here first.
        listWakeAvailability.clear();menuPage=page;menuOpen=true;updateCoworkButton();
        if(floatingKeyboard!=null) floatingKeyboard.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);panelBody.removeAllViews();menuScroll.scrollTo(0,0);
        menuTitle.setText(page.equals("mode")?"显示模式":page.equals("fit")?"画面适配":page.equals("hosts")?"电脑列表":page.equals("cowork")?"切换电脑":page.equals("audio")?"音视频":"副屏助手");
        if(page.equals("hosts")){if(accountLabelsResumed)refreshAccountHostLabels();buildHostList();}
        else if(page.equals("cowork")){coworkPicker=true;buildCoworkChooser();}
        else if(page.equals("audio")) buildAudioPage();
        else if(page.equals("more")){LinearLayout actions=new LinearLayout(this);panelBody.addView(actions);button(actions,"连接诊断",this::diagnostics);}
        else if(page.equals("mode")){TextView head=text(mode.getText().toString(),13,0xffa5b5c9);head.setPadding(dp(8),dp(8),dp(8),dp(12));panelBody.addView(head);LinearLayout choices=new LinearLayout(this);panelBody.addView(choices);mirror=button(choices,"镜像",()->requestMode("mirror"));extend=button(choices,"扩展",()->requestMode("extend"));TextView hint=text("当前："+(inputMode.equals("mouse")?"鼠标方式":"触摸方式")+"\n"+(receiver.hasMouseInput()?"触摸轻点定位、单指滑动滚动、长按拖动；鼠标相对移动、轻点左键、长按拖动、双指滚动":"鼠标方式不可用：电脑尚未声明兼容鼠标输入能力；请连接或更新电脑助手"),13,0xffa5b5c9);panelBody.addView(hint);LinearLayout methods=new LinearLayout(this);panelBody.addView(methods);inputChoice(methods,"touch","触摸方式",true);inputChoice(methods,"mouse","鼠标方式",receiver.hasMouseInput());updateCapabilities();}
        else if(page.equals("fit")){TextView current=text("当前："+sizingMode.label+"\n"+sizingMode.description+"\n\n触摸操作：放大或裁切时，单指移视野；双指同向滑动滚动电脑；双指捏合缩放。",13,0xffa5b5c9);current.setPadding(dp(8),dp(8),dp(8),dp(16));panelBody.addView(current);for(VideoSizingMode option:VideoSizingMode.values()){LinearLayout row=new LinearLayout(this);panelBody.addView(row);Button choice=button(row,(option==sizingMode?"✓ ":"")+option.label,()->setFit(option));choice.setSelected(option==sizingMode);choice.setBackgroundTintList(ColorStateList.valueOf(option==sizingMode?0xff1675e8:0xff30465e));}}
        else{
            // Home page: 3x3 grid of menu tiles
            String[] titles={"电脑列表","显示模式","窗口","音视频","画面适配","连接信息","帮助","更多","账号"};
            // The nine titles fill the 3x3 grid exactly. A shorter list gets empty weighted views,
            // so each column keeps a third of the row width.
            for(int i=0;i<3;i++){LinearLayout row=new LinearLayout(this);panelBody.addView(row,new LinearLayout.LayoutParams(-1,dp(112)));for(int j=0;j<3;j++){int index=i*3+j;if(index>=titles.length){row.addView(new View(this),new LinearLayout.LayoutParams(0,-1,1f));continue;}
                String title=titles[index];String icon=title.equals("账号")?"account":title.equals("音视频")?"speaker":(title.equals("电脑列表")||title.equals("显示模式")||title.equals("窗口"))?"display":title.equals("画面适配")?"fit":title.equals("键盘")?"keyboard":title.equals("连接信息")?"info":title.equals("诊断")?"diagnostics":"help";
                LinearLayout cell=new LinearLayout(this);cell.setOrientation(LinearLayout.VERTICAL);cell.setGravity(Gravity.CENTER);cell.setBackground(background(0x243f536d,16));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1f);lp.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(cell,lp);
                cell.addView(new Icon(this,icon),new LinearLayout.LayoutParams(dp(38),dp(38)));TextView label=text(title,13,0xffeef5fd);label.setGravity(Gravity.CENTER);label.setMaxLines(2);cell.addView(label,new LinearLayout.LayoutParams(-1,dp(40)));
                cell.setContentDescription(title);boolean enabled=!title.equals("键盘")||(receiver.isConnected()&&hostInput);cell.setEnabled(enabled);cell.setAlpha(enabled?1f:0.4f);
                cell.setOnClickListener(v->{resetHide();switch(title){case "电脑列表":showPage("hosts");break;case "显示模式":showPage("mode");break;case "窗口":windowActions();break;case "音视频":showPage("audio");break;case "画面适配":showPage("fit");break;case "连接信息":connectionInfo();break;case "帮助":help();break;case "更多":showPage("more");break;case "账号":openProductAccount();break;case "键盘":showKeyboard();break;default:diagnostics();}});}}
        }
        // The slot id follows the page, for example "android.menu.audio" for the audio page.
        panelBody.addView(new HiddenBannerSlot(this,"android.menu."+menuPage));
        resetHide();
    }

    private void openProductAccount(){
        // The menu is closed before the account screen opens.
        closeMenu();
        startActivity(new Intent(this,ProductAccountActivity.class));
    }

    private void buildAudioPage(){
        AudioSessionPolicy.State state = receiver.audioState();
        audioStatusLabel = text(state.message,13,0xffa5b5c9);
        audioStatusLabel.setPadding(dp(4),dp(6),dp(4),dp(12));
        panelBody.addView(audioStatusLabel);
        LinearLayout tiles = new LinearLayout(this);
        panelBody.addView(tiles,new LinearLayout.LayoutParams(-1,dp(112)));
        audioSpeakerTile = audioTile(tiles,"speaker",true);
        audioMicrophoneTile = audioTile(tiles,"microphone",false);
        audioVolumeLabel = text("播放音量 "+receiver.audioVolume()+"%",14,0xffeef5fd);
        audioVolumeLabel.setPadding(dp(4),dp(16),0,dp(4));
        panelBody.addView(audioVolumeLabel);
        audioVolumeSlider = new SeekBar(this);
        audioVolumeSlider.setMax(100);
        audioVolumeSlider.setProgress(receiver.audioVolume());
        audioVolumeSlider.setContentDescription("手机播放音量");
        panelBody.addView(audioVolumeSlider,new LinearLayout.LayoutParams(-1,dp(42)));
        audioVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags are sent to the receiver. The setProgress call in this method does
            // not echo the volume back.
            public void onProgressChanged(SeekBar bar,int value,boolean fromUser){if(fromUser){receiver.setAudioVolume(value);audioVolumeLabel.setText("播放音量 "+value+"%");}}
            // Keep the menu open while the slider is being dragged
            public void onStartTrackingTouch(SeekBar bar){menuTouching=true;uiHandler.removeCallbacks(hideMenu);}
            // Dragging cancelled the hide timer, so it is restarted once the finger lifts.
            public void onStopTrackingTouch(SeekBar bar){menuTouching=false;resetHide();}
        });
        audioGainLabel = text("",14,0xffeef5fd);
        audioGainLabel.setPadding(dp(4),dp(12),0,dp(8));
        panelBody.addView(audioGainLabel);
        LinearLayout gains = new LinearLayout(this);
        panelBody.addView(gains);
        int[] dbValues = {0,6,12};
        // db/6 turns 0, 6 and 12 into slots 0, 1 and 2 of the three-button array. A gain that is
        // not a multiple of 6 or is above 12 would land outside the array or on the wrong slot.
        for(int db:dbValues){audioGainButtons[db/6]=button(gains,db==0?"正常":db==6?"增强":"强增强",()->receiver.setAudioGainDb(db));}
        LinearLayout modes = new LinearLayout(this);
        panelBody.addView(modes);
        audioExclusiveButton = button(modes,"仅手机播放",()->{try{receiver.toggleExclusivePlayback();}catch(Exception e){onAudioError(e.getMessage());}});
        audioExclusiveLabel = text("",12,0xffa5b5c9);
        audioExclusiveLabel.setPadding(dp(4),dp(8),dp(4),dp(10));
        panelBody.addView(audioExclusiveLabel);
        LinearLayout controls = new LinearLayout(this);
        panelBody.addView(controls);
        button(controls,"重试音频",()->receiver.retryAudio());
        // Cancel any pending consent first, so a permission grant that arrives later cannot switch
        // the microphone back on.
        button(controls,"全部关闭",()->{microphoneConsent.cancel();receiver.setAudioEnabled(false,false);});
        TextView help=text("麦克风仅在助手前台且连接已配对电脑时采集。电脑通话软件请选择 OpenDisplay iPad Mic（Mac）或 CABLE Output（Windows）。同时开麦时，请用手机音量键调节通话音量。",12,0xffa5b5c9);
        help.setPadding(dp(4),dp(12),dp(4),dp(6));panelBody.addView(help);
        // The gain and exclusive labels are created empty, and this call fills them along with the
        // tiles from the current state.
        updateAudioPage(state,receiver.audioVolume());
    }

    private View audioTile(LinearLayout row,String kind,boolean speaker){
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6),dp(8),dp(6),dp(6));
        tile.setClickable(true);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-1,1f);params.setMargins(dp(3),0,dp(3),0);
        row.addView(tile,params);
        tile.addView(new Icon(this,kind),new LinearLayout.LayoutParams(dp(36),dp(36)));
        TextView label = text("",14,0xffeef5fd);
        label.setGravity(Gravity.CENTER);label.setMaxLines(2);
        tile.addView(label,new LinearLayout.LayoutParams(-1,dp(48)));
        if(speaker){
            audioSpeakerLabel=label;
            // The toggle flips the requested speaker state (wantedSpeaker). Failures are shown
            // through onAudioError instead of escaping the click handler.
            tile.setOnClickListener(v->{try{receiver.setSpeakerEnabled(!receiver.audioState().wantedSpeaker);}catch(Exception e){onAudioError(e.getMessage());}resetHide();});
        }else{
            audioMicrophoneLabel=label;
            tile.setOnClickListener(v->{toggleMicrophone();resetHide();});
        }
        return tile;
    }

    private void toggleMicrophone(){
        AudioSessionPolicy.State state=receiver.audioState();
        // The microphone is turned off only when it is both wanted and permitted. If it is wanted
        // but permission was revoked, the tap takes the enable path and asks for permission again.
        if(state.wantedMicrophone&&state.permission){
            microphoneConsent.cancel();
            try{receiver.setMicrophoneEnabled(false);}catch(Exception e){onAudioError(e.getMessage());}
            return;
        }
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            // Remember which host/connection asked, so the grant only applies to it
            microphoneConsent.begin(state.host,receiver.audioConsentConnection());
            // Request code 52 is the one onRequestPermissionsResult checks for the microphone.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},52);
            return;
        }
        try{receiver.setMicrophoneEnabled(true);}catch(Exception e){onAudioError(e.getMessage());}
    }

    private void enableConnectionNotification(){
        if(!foreground||!receiver.canStartConnectionNotification())return;
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the notification
        // starts directly.
        if(android.os.Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                !=PackageManager.PERMISSION_GRANTED){
            // The flag is saved before the dialog appears, so a dismissed or denied prompt is
            // never shown again. Later calls just return without a notification.
            if(!getPreferences(MODE_PRIVATE).getBoolean("asked-connection-notifications",false)){
                // 只询问一次
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked-connection-notifications",true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}
                        ,7101);
            }
            // Until permission is granted, the notification is started only from the 7101 result
            // callback.
            return;
        }
        receiver.startConnectionNotification();
    }

    @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        if(requestCode==7101){
            // An empty results array means the request was interrupted. In that case neither the
            // notification nor the toast is shown.
            if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){
                if(foreground) receiver.startConnectionNotification();
            }
            else if(foreground&&results.length>0)
                Toast.makeText(this,
                        "如需长时间后台连接，可在系统设置中允许副屏通知。",
                        Toast.LENGTH_LONG).show();
            return;
        }
        if(requestCode!=52)return;
        // The receiver re-reads the permission on every result, including a denial.
        receiver.refreshAudioPermission();
        boolean granted=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED;
        // complete runs before the denial check, so the consent started in toggleMicrophone is
        // finished whether or not access was granted. It is handed the current host, connection
        // and foreground flag.
        boolean valid=microphoneConsent.complete(receiver.audioHost(),
                receiver.audioConsentConnection(),foreground,granted);
        if(!granted){onAudioError("没有麦克风权限，手机喇叭仍可使用。需要时可在系统设置中允许麦克风，再重新开启。");return;}
        // Even with permission granted, the microphone starts only when complete reports the
        // consent as valid. Otherwise the user has to turn it on again from the audio page.
        if(valid){
            try{receiver.setMicrophoneEnabled(true);}catch(Exception e){onAudioError(e.getMessage());}
        }else Toast.makeText(this,"连接已变化，请在音视频中重新开启麦克风",Toast.LENGTH_LONG).show();
    }

    @Override public void onAudioState(AudioSessionPolicy.State state,int volume){
        // Background updates are ignored, including the volume stream choice.
        if(!foreground)return;
        // While the microphone is on, the volume keys adjust the call stream, which matches the
        // hint on the audio page.
        setVolumeControlStream(state.microphone?AudioManager.STREAM_VOICE_CALL:AudioManager.STREAM_MUSIC);
        // The audio fields point at views from the last audio page that was built, so they are
        // updated only while that page is showing.
        if(!menuOpen||!menuPage.equals("audio"))return;
        updateAudioPage(state,volume);
    }

}
