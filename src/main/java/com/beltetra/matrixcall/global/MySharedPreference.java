/*
 * Persists app settings in two stores. The server list, language, locale, orientation, disturb,
 * hands-free, region and arbitrary int values live as one JSON object on the single line of a file
 * on external storage. The phone number, auth code and IMEI live as a second JSON object under one
 * key of private preferences. Every setter reads the whole object, replaces one key and rewrites
 * it, so the other keys survive. Every getter falls back to null, an empty string or 0 when the
 * store is missing, unparsable or lacks the key.
 */
package com.beltetra.matrixcall.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.beltetra.matrixcall.entity.ServerAddress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySharedPreference {

    /**
     * The name and mode are fixed here, so every call opens the same private preferences file.
     */
    public static SharedPreferences share(Context context){
        return context.getSharedPreferences("multicall_cache", Context.MODE_PRIVATE);
    }

    /**
     * Returns null, never an empty list, in these cases: there is no config, there is no
     * serverlist key, the array is empty, or any entry lacks one of extra, id, ip, port or
     * selected. A single bad entry discards the whole list.
     */
    public static List<ServerAddress> getServerList(Context context) {
        String cache = readConfigureString(context);
        if (cache == null || cache.equals("")) return null;

        try {
            JSONObject user = new JSONObject(cache);
            // The array is fetched as text and parsed again with new JSONArray.
            String serverlist = user.getString("serverlist");

            JSONArray jsonServers = new JSONArray(serverlist);
            if (jsonServers.length() == 0) return null;

            List<ServerAddress> list = new ArrayList<>();

            for (int index = 0; index < jsonServers.length(); index++) {
                ServerAddress tmp = new ServerAddress();
                JSONObject object = jsonServers.getJSONObject(index);

                tmp.setExtra(object.getString("extra"));
                tmp.setID(object.getString("id"));
                tmp.setIPADDRESS(object.getString("ip"));
                tmp.setPORT(object.getString("port"));
                tmp.setSELECTED(object.getBoolean("selected"));

                list.add(tmp);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the whole serverlist array and keeps every other config key. Each entry is written
     * with the same five keys getServerList expects. Returns the file write result, or false when
     * the existing config is not valid JSON.
     */
    public static boolean setServerList(List<ServerAddress> list, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }

            JSONArray jArray = new JSONArray();    // 聲明JSONArray

            for (int index = 0; index < list.size(); index++) {
                JSONObject jObject = new JSONObject();

                ServerAddress address = list.get(index);
                jObject.put("extra", address.getExtra());
                jObject.put("ip", address.getIPADDRESS());
                jObject.put("port", address.getPORT());
                jObject.put("id", address.getID());
                jObject.put("selected", address.isSELECTED());

                jArray.put(jObject);        // 把聲明JSONObject放置到JSONArray
            }

            json.put("serverlist", jArray);
            return writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty string when nothing is stored or the secrets object has no phone_number.
     */
    public static String getPhoneNumber(Context context) {
        String config = readSecretString(context);
        if (config == null || config.equals("")) return "";

        try {
            JSONObject json = new JSONObject(config);
            return json.getString("phone_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the commit result, so false means the preferences were not written. Unparsable
     * existing secrets also give false and leave storage unchanged.
     */
    public static boolean setPhoneNumber(String phone_number, Context context) {
        String config = readSecretString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("phone_number", phone_number);

            return writeSecretString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty string when the secrets lack authcode or cannot be parsed.
     */
    public static String getAuthCode(Context context) {
        String config = readSecretString(context);
        if (config == null || config.equals("")) return "";

        try {
            JSONObject json = new JSONObject(config);
            return json.getString("authcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike setPhoneNumber and setIMEI, this discards the write result, so a failed save goes
     * unnoticed.
     */
    public static void setAuthCode(String authcode, Context context) {
        String config = readSecretString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("authcode", authcode);

            writeSecretString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key or a non-numeric value makes getInt throw. The exception is caught and yields
     * 0, the same result as an unset value.
     */
    public static int getLanguageSetting(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt("language_setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * If the existing settings fail to parse, the save is abandoned and the file stays as it was.
     */
    public static void setLanguageSetting(int language_setting, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("language_setting", language_setting);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * LanguageUtils.getSetLocale reads this, so the stored value is expected to be "auto" or a
     * code such as zh_CN or en.
     */
    public static String getLocaleName(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return "";

        try {
            JSONObject json = new JSONObject(config);
            return json.getString("locale_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the text unchecked. LanguageUtils later treats "auto" specially and splits anything
     * else at the underscore.
     */
    public static void setLocaleName(String locale_name, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("locale_name", locale_name);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as the other int settings: 0 when the file, the JSON or the key is
     * missing.
     */
    public static int getOrientationSetting(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt("orientation_setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setOrientationSetting(int orientation_setting, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("orientation_setting", orientation_setting);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static int getDisturbSetting(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt("disturb_setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setDisturbSetting(int disturb_setting, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("disturb_setting", disturb_setting);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on any read or parse failure, so a failure cannot be told apart from a stored 0.
     */
    public static int getHandfreeSetting(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt("handfree_setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setHandfreeSetting(int handfree_setting, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("handfree_setting", handfree_setting);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getIMEI(Context context) {
        String config = readSecretString(context);
        if (config == null || config.equals("")) return "";

        try {
            JSONObject json = new JSONObject(config);
            return json.getString("imei");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns false when the commit fails or the stored secrets cannot be parsed.
     */
    public static boolean setIMEI(String imei, Context context) {
        String config = readSecretString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("imei", imei);

            return writeSecretString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The auth code, IMEI and phone number are kept in the app's private preferences, as one JSON
     * text, and never in the shared config file.
     */
    private static String readSecretString(Context context) {
        // Defaults to an empty string when the key has never been written, and callers treat that
        // as no secrets.
        return share(context).getString("secrets", "");
    }

    /**
     * commit writes synchronously and reports success, and setPhoneNumber and setIMEI pass that
     * result back to their callers.
     */
    private static boolean writeSecretString(String secrets, Context context) {
        return share(context).edit().putString("secrets", secrets).commit();
    }

    public static String readConfigureString(Context context) {
        // The path is rebuilt on each call from the external storage root plus GLOBAL.CONFIG_FILE;
        // the context is not used.
        File configureFile = new File(Environment.getExternalStorageDirectory() + GLOBAL.CONFIG_FILE);
        if (!configureFile.exists()) return "";

        try (BufferedReader br = new BufferedReader(new FileReader(configureFile))) {
            // Only the first line is read. That is enough because writeConfigureString stores
            // compact JSON text followed by one newline.
            String line = br.readLine();
            br.close();

            // An empty file yields null here and is reported as an empty string, the same as a
            // missing file.
            if (line == null) {
                return "";
            }
            else {
                return line;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean writeConfigureString(String configure, Context context) {
        File configureFile = new File(Environment.getExternalStorageDirectory() + GLOBAL.CONFIG_FILE);

        // 创建文件
        if (!configureFile.exists()) {
            // The folder and an empty file are created first. An IOException at this step returns
            // false before anything is written.
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + GLOBAL.CONFIG_PATH);

                dir.mkdirs();
                configureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

         // 输入字符串
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(configureFile))) {
            // FileWriter opens without append, so each save replaces the whole file. The trailing
            // newline ends the single line that readConfigureString reads.
            bw.write(configure + "\n");
            bw.flush();
            bw.close();
            return true;
        } catch (FileNotFoundException e) {
        e.printStackTrace();
        } catch (IOException e) {
        e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same fallback as the other int getters: 0 for a missing file, bad JSON or an absent
     * region_id.
     */
    public static int getRegionID(Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt("region_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void setRegionID(int regionID, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put("region_id", regionID);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A generic form of the int getters for any key. A key shared with a named setting reads that
     * setting's value.
     */
    public static int getIntParameter(String key, Context context) {
        String config = readConfigureString(context);
        if (config == null || config.equals("")) return 0;

        try {
            JSONObject json = new JSONObject(config);
            return json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A generic int setter. Writing a key such as language_setting here overwrites the value the
     * named setter stored.
     */
    public static void setIntParameter(String key, int value, Context context) {
        String config = readConfigureString(context);

        try {
            JSONObject json = new JSONObject();
            if (config == null || config.equals("")) {
                json = new JSONObject();
            } else {
                json = new JSONObject(config);
            }
            json.put(key, value);

            writeConfigureString(json.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
