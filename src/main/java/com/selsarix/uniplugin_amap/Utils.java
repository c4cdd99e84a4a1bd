/*
 * Helpers for an AMap-based uni-app plugin: they save a map screenshot to the public DCIM album
 * and report its path to JavaScript, load a marker icon from a URL, and pick a zoom level and
 * center that fit a list of points. cutMap writes the PNG either through MediaStore or as a direct
 * file. It then calls queryImages, which looks the image back up by display name and returns its
 * DATA path inside the callback map. getZoom writes the center into the caller's params map and
 * also returns the level, so callers read both. The only field is the folder-name constant.
 */
package com.selsarix.uniplugin_amap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

    /**
     * Subfolder under DCIM used by both branches of cutMap; queryImages does not use it, because
     * it looks images up by file name alone.
     */
    public final String IMAGES_FOLDER_NAME = "queen-run";

    /**
     * 判断目录是否存在，不存在则创建
     *
     */
    boolean isFolderExists(String strFolder){

        // Returns true when the path already exists or a single mkdir succeeds; mkdir creates only
        // the last path segment, so a missing parent directory yields false.
        File file = new File(strFolder);
        if (!file.exists()) {
            String albumPath = file.mkdir() ? strFolder : null;
            if (albumPath != null) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 地图截图
     * */
    public void cutMap(final Context context, AMap aMap, final UniJSCallback jsCallback) {
        // The listener runs once the map has produced the screenshot. Each reply to jsCallback is
        // a map: code 200 with the saved path in data on success, or code -200 with a msg on
        // failure.
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap, int status) {
                // yyyyMMddHHmmss gives one name per second, so two shots in the same second share
                // a display name, and queryImages keeps the path of the last matching row.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = simpleDateFormat.format(new Date()) + ".png";

                // With a null bitmap the method returns before any callback, so jsCallback
                // receives nothing.
                if (bitmap == null) {
                    return;
                }
                FileOutputStream fos = null;
                try {
                    // From Android 10 the image is inserted through MediaStore with RELATIVE_PATH,
                    // which places it under DCIM/queen-run without a direct file path; older
                    // versions write the file directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + IMAGES_FOLDER_NAME);
                        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        fos = (FileOutputStream) resolver.openOutputStream(imageUri);
                    } else {
                        // Before Android 10, builds the path DCIM/queen-run on public storage and
                        // creates that folder if it is missing, before the stream is opened.
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + IMAGES_FOLDER_NAME;
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        File imgFileDir = new File(path, fileName);
                        fos = new FileOutputStream(imgFileDir);
                        // Added to the media index, so queryImages finds it by display name.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        contentValues.put(MediaStore.MediaColumns.DATA, imgFileDir.getPath());
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    }
                    // compress writes the PNG bytes into fos, and PNG ignores the quality value of
                    // 100. queryImages runs only after this write, and its result is sent back as
                    // data.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("code", 200);
                        params.put("msg", "截图成功");
                        String imgPath = queryImages(context, fileName);
                        params.put("data", imgPath);
                        Log.i("截图成功:", imgPath);
                        jsCallback.invoke(params);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("code", -200);
                        params.put("msg", "截图失败");
                        jsCallback.invoke(params);
                    }
                    // flush and close each have their own try, so a failed flush still lets close
                    // run; both happen after jsCallback has already been invoked.
                    try {
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    // Only FileNotFoundException from opening the output is caught; it is reported
                    // as code -200 with the exception message appended to msg.
                    e.printStackTrace();
                    Map<String, Object> params = new HashMap<>();
                    params.put("code", -200);
                    params.put("msg", "文件流操作失败:" + e.getMessage());
                    jsCallback.invoke(params);
                } finally {
                    // Recycling in finally frees the bitmap on every path that enters the try,
                    // including a failed compress.
                    bitmap.recycle();
                }
            }

            // Only the two-argument callback above does any work; this variant is empty.
            @Override
            public void onMapScreenShot(Bitmap bitmap) {

            }
        });
    }


    //按文件名查询刚保存到公共相册的图片，返回真实地址path
    private String queryImages(Context mContext,String fileName) {
        // Queries the external images table for rows whose DISPLAY_NAME equals fileName and reads
        // DATA, the file-system path; if no row matches, the empty string is returned.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
        Cursor cursor = mContext.getContentResolver().query(externalUri, projection, selection, new String[]{fileName}, null);
        Integer count = cursor.getCount();
        String path = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); //文件存储的实际地址，是一串字符串，包含了文件名
                path = cursor.getString(dataIndex);
                Log.i("路径",path);
            }
            cursor.close();
        }
        return path;
    }


    /**
     * 加载图片anchor
     * @param marker
     * @param url
     * */
    public void getMarkerIcon(Marker marker, final String url) {
        // Each call downloads and decodes on its own new thread, so the method returns before the
        // icon changes. A malformed URL or an I/O error only prints a stack trace and leaves the
        // marker's icon as it was.
        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                URL imageUrl = null;
                try {
                    imageUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
                // try-with-resources closes the connection's input stream after decoding.
                try (InputStream inputStream = imageUrl.openConnection().getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        final Thread downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * 通过定位点算出缩放等级
     * @param list
     * @param params
     * */
    public Integer getZoom(JSONArray list, HashMap params) {
        // Fewer than two points returns 16 without touching params, so cenLng and cenLat are not
        // set in that case.
        if (list.size() < 2) {
            return 16;
        }
        // 求所有点的经纬度边界
        Double maxLng = Double.parseDouble(list.getJSONObject(0).getString("longitude"));
        Double minLng = Double.parseDouble(list.getJSONObject(0).getString("longitude"));
        Double maxLat = Double.parseDouble(list.getJSONObject(0).getString("latitude"));
        Double minLat = Double.parseDouble(list.getJSONObject(0).getString("latitude"));
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject point = list.getJSONObject(i);
            double lat = Double.parseDouble(point.getString("latitude"));
            double lng = Double.parseDouble(point.getString("longitude"));
            if (lng > maxLng) {
                maxLng = lng;
            }
            if (lng < minLng) {
                minLng = lng;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            if (lat < minLat) {
                minLat = lat;
            }
        }
        //添加中心点
        params.put("cenLng",(maxLng + minLng) / 2);
        params.put("cenLat", (maxLat + minLat) / 2);
        //边界对角两点的距离（公里）
        Float distance = AMapUtils.calculateLineDistance(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng))/1000;
        // "#.00" rounds to two decimals, so 3.456 becomes "3.46". Locale.US keeps the decimal
        // separator a dot, which Float.parseFloat needs to read the text back.
        DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        Float roundedDistance = Float.parseFloat(decimalFormat.format(distance));
        Integer level = null;
        // Each band maps the diagonal to a level, with larger spans getting smaller levels. For
        // example, 3.46 km falls in [2, 5) and gives level 12.
        if (roundedDistance >= 1000) {
            level = 3;
        } else if (roundedDistance >= 500 && roundedDistance< 1000) {
            level = 4;
        } else if (roundedDistance >= 200 && roundedDistance< 500) {
            level = 5;
        } else if (roundedDistance >= 100 && roundedDistance< 200) {
            level = 6;
        } else if (roundedDistance >= 50 && roundedDistance< 100) {
            level = 7;
        } else if (roundedDistance >= 30 && roundedDistance< 50) {
            level = 8;
        } else if (roundedDistance >= 20 && roundedDistance< 30) {
            level = 9;
        } else if (roundedDistance >= 10 && roundedDistance< 20) {
            level = 10;
        } else if (roundedDistance >= 5 && roundedDistance< 10) {
            level = 11;
        } else if (roundedDistance >= 2 && roundedDistance< 5) {
            level = 12;
        } else if (roundedDistance >= 1 && roundedDistance< 2) {
            level = 13;
        } else if (roundedDistance >= 0.5 && roundedDistance< 1) {
            level = 14;
        } else if (roundedDistance >= 0.2 && roundedDistance< 0.5) {
            level = 15;
        } else if (roundedDistance >= 0.1 && roundedDistance< 0.2) {
            level = 16;
        } else if (roundedDistance >= 0.05 && roundedDistance< 0.1) {
            level = 17;
        } else if (roundedDistance >= 0.025 && roundedDistance< 0.05) {
            level = 18;
        } else if (roundedDistance >= 0.01 && roundedDistance< 0.025) {
            level= 19;
        } else {
            // Diagonals that round below 0.01 km land here; for example, 0.004 formats as ".00",
            // which parses to 0.0. They get level 16, the same as the fewer-than-two-points case.
            level = 16;
        }
        return level;
    }

}
