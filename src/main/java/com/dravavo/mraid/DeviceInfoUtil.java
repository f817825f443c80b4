package com.dravavo.mraid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.webkit.WebSettings;

import com.rixengine.base.AlxLogLevel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Holds only static methods and caches nothing, so every call queries the system again.
 */
public final class DeviceInfoUtil {

    /**
     * Maps a percentage to one of eight buckets using the lower thresholds 85, 70, 55, 40, 25, 10
     * and 5, checked from the top so the first match wins. For example, 60 fails 85 and 70 but
     * meets 55, giving 6. Values under 5, including negatives, give 1, and anything from 85 up,
     * even above 100, gives 8.
     */
    public static int getLevelBucket(int percentage) {
        // 离散化：按照阈值进行分桶
        if (percentage >= 85) {
            return 8;
        } else if (percentage >= 70) {
            return 7;
        } else if (percentage >= 55) {
            return 6;
        } else if (percentage >= 40) {
            return 5;
        } else if (percentage >= 25) {
            return 4;
        } else if (percentage >= 10) {
            return 3;
        } else if (percentage >= 5) {
            return 2;
        }
        return 1;
    }

    /**
     * Free space on the data partition in mebibytes: available blocks times block size, divided by
     * 1,048,576 with integer truncation. For example, 1,000,000 free blocks of 4096 bytes make
     * 4,096,000,000 bytes and so 3906. Any failure yields 0, the same value a full partition would
     * give.
     */
    public static long getAvailableStorageMb() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return (availableBlocks * blockSize) / (1024 * 1024);
        } catch (Exception e) {
            return 0;
        }
    }

    // 工具方法：获取应用程序名称
    public static String getAppName(Context context) {
        // Resolves the app's own label from its ApplicationInfo through PackageManager. On failure
        // the stack trace is printed and null is returned, unlike getDeviceName and getUserAgent,
        // which fall back to an empty string.
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            CharSequence applicationLabel = packageManager.getApplicationLabel(applicationInfo);
            return String.valueOf(applicationLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the BatteryManager capacity property, a charge percentage. A null context or any
     * failure gives 0, so 0 also stands for unknown, and getLevelBucket turns it into 1.
     */
    public static int getBatteryLevel(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses the same arithmetic as getAvailableStorageMb but over the total block count, giving the
     * partition size in truncated mebibytes, or 0 on failure.
     */
    public static long getTotalStorageMb() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return (totalBlocks * blockSize) / (1024 * 1024);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unpacks an IPv4 address stored with its first octet in the lowest byte, as
     * WifiInfo.getIpAddress supplies it, so 0x0100A8C0 gives 192.168.0.1. The right shift is
     * arithmetic, but the 0xFF mask drops the copied sign bits, so a top byte of 0xC0 still prints
     * as 192.
     */
    public static String formatIpAddress(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                ((ipAddress >> 24) & 0xFF);
    }

    // 工具方法：获取设备名称
    public static String getDeviceName(Context context) {
        // A null context or a failure gives an empty string. An absent device-name setting comes
        // back as null from Settings.Global.getString and is returned as is.
        if (context == null) {
            return "";
        }
        try {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled
        // here.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    public static boolean hasAudioOutput(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Reports only whether the device declares the audio-output feature, not volume or
            // mute state. A null context or failure gives false.
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRingerNotNormal(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Any ringer mode other than normal (silent or vibrate) gives true. A null context or
            // a failure reads as false, the same as normal mode.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }


    // 工具方法：获取设备IP地址
    public static String getIpAddress(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != networkInfo && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    try {
                        //获取所有的网络接口
                        Enumeration<NetworkInterface> enInterfaces = NetworkInterface.getNetworkInterfaces();
                        while (enInterfaces.hasMoreElements()) {
                            NetworkInterface intf = enInterfaces.nextElement();
                            //获取网络接口中绑定的IP地址
                            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                //判断IPv4地址
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    return formatIpAddress(ipAddress);
                }
            }
        } catch (Exception e) {
            LogUtil.print(AlxLogLevel.ERROR, "AlxDeviceInfoUtil", e.getMessage());
        }
        return "0.0.0.0";
    }


    public static int getScreenBrightness(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            // Reads the raw system brightness setting, not scaled to a percentage. A missing
            // setting gives 125, and a null context or failure gives 0.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getUserAgent(Context context) {
        try {
            String userAgent = null;
            try {
                // Falls back to the http.agent system property only when the WebView call throws.
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0, length = userAgent.length(); i < length; i++) {
                char c = userAgent.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * 获取是否开启飞行模式
     */
    public static boolean isAirplaneModeOn(Context context) {
        if (context == null) {
            return false;
        }

        // Compares the airplane-mode setting with 1, and a missing setting reads as 0, meaning
        // off. Unlike its neighbours, this call is not inside a try block, so an exception reaches
        // the caller.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }


    public static boolean isCharging(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Asks BatteryManager.isCharging directly; a null context or failure reads as not
            // charging.
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return batteryManager.isCharging();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDarkMode(Context context) {
        if (null == context) {
            return false;
        }
        try {
            Resources resources = context.getResources();
            int uiMode = resources.getConfiguration().uiMode;
            // Tests the UI_MODE_NIGHT_YES bit of the current configuration's uiMode. A null
            // context or failure reads as light mode.
            if ((uiMode & Configuration.UI_MODE_NIGHT_YES) != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }


}
