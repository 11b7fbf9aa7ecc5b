/*
 * Static Picasso wrappers that load a URL or a local file into an ImageView. URLs first go through
 * StringHelper.fixUrl, so relative paths get the server base. The circle variants add an
 * AvatorTransform. A null url or file returns silently and leaves the view unchanged. The
 * overloads that take a view id look the view up in the activity and cast it to ImageView.
 */
package com.renrevex.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;

public class PhotoHelper {


    public static void loadphoto(Activity context, View view, String url) {

        if (url == null) return;


        ImageView im = (ImageView) view;
        Picasso.with(context).load(StringHelper.fixUrl(url)).into(im);
    }

    public static void loadphoto(Activity context, int viewID, String url) {

        if (url == null) return;


        ImageView im = (ImageView) context.findViewById(viewID);
        Picasso.with(context).load(StringHelper.fixUrl(url)).into(im);
    }

    /**
     * Delegates with the frame turned on.
     */
    public static void loadcirclephoto(Activity context, ImageView im, int aimSize, String url) {
        loadcirclephoto(context, im, aimSize, url, true);

    }

    public static void loadcirclephoto(Activity context, ImageView im, int aimSize, String url, boolean withFrame) {

        if (url == null) return;

        Picasso.with(context).load(StringHelper.fixUrl(url)).transform(new AvatorTransform(aimSize, withFrame)).into(im);
    }



    public static void loadcirclephoto(Activity context, int viewID, int aimSize, String url) {
        loadcirclephoto(context, viewID, aimSize, url, true);
    }

    public static void loadcirclephoto(Activity context, int viewID, int aimSize, String url, boolean withFrame) {

        if (url == null) return;

        ImageView im = (ImageView) context.findViewById(viewID);
        Picasso.with(context).load(StringHelper.fixUrl(url)).transform(new AvatorTransform(aimSize, withFrame)).into(im);
    }

    /**
     * Applies the caller's Transformation, which also decides the Picasso cache key for this load.
     */
    public static void loadphoto(Activity context, int viewID, String url, Transformation trans) {

        if (url == null) return;

        ImageView im = (ImageView) context.findViewById(viewID);
        Picasso.with(context).load(StringHelper.fixUrl(url)).transform(trans).into(im);
    }

    /**
     * Local files are loaded directly and skip fixUrl.
     */
    public static void loadphoto(Activity context, ImageView im, File file) {

        if (file == null) return;

        Picasso.with(context).load(file).into(im);
    }


}
