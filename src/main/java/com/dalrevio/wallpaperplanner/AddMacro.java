/*
 * Lets the user build or edit a scheduled wallpaper entry: a time of day, a set of weekdays, and
 * an image with color filters and blur applied. The image comes from an existing entry passed in
 * the launching intent (file path, time, days, list position), from the current system wallpaper,
 * or from the gallery. Each filter slider stores its value in a field and rebuilds one ColorMatrix
 * when released. changeImage then combines every built matrix, redraws the unfiltered source into
 * a mutable copy and blurs that copy. Saving runs in a background task that writes the filtered
 * copy to a file, records it with the time and days, and closes the screen.
 */
package com.dalrevio.wallpaperplanner;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The radial picker calls back onTimeSet on this activity; the listener is registered in
 * timePicker.
 */
public class AddMacro extends AppCompatActivity implements RadialTimePickerDialogFragment.OnTimeSetListener {

    private static final String FRAG_TAG_TIME_PICKER = "timePickerDialogFragment";

    private Toolbar toolbar;

    private WallpaperManager wallpaperManager;
    /**
     * wallpaper holds the unfiltered source image. alteredWallpaper is a mutable ARGB_8888 copy
     * that every redraw paints into and that saveMacroTask writes to disk. Filters are always
     * recomputed from wallpaper, so slider moves never stack on earlier results.
     */
    private Bitmap wallpaper, alteredWallpaper;
    /**
     * Slider values as the listeners derive them. Brightness, hue and contrast are centered so
     * that the default slider position reads 0, while saturation is the raw progress, where 100
     * means unchanged.
     */
    private float brightness, saturation, hue, contrast;
    private String wallpaperEditPath;
    /**
     * Each matrix stays null until its slider is first released or resetFilters runs, and
     * changeImage skips the null ones. The invert matrix is also skipped while isInvert is false.
     */
    private ColorMatrix brightnessMatrix, saturationMatrix, hueMatrix, contrastMatrix, invertColorsMatrix;
    /**
     * position is -1 for a new entry and otherwise the index the caller passed for the entry being
     * edited. blur is the radius in slider units, and 0 means no blur.
     */
    private int position, blur;

    private ImageView background;
    private TextView
            text_time, text_days, text_brightness, text_saturation, text_hue, text_contrast, text_blur;
    private Days daysConverter;
    private SeekBar
            seekbar_brightness, seekbar_saturation, seekbar_hue, seekbar_contrast, seekbar_blur;
    private CheckBox check_invert_colors;

    /**
     * The time is kept as decimal strings, the form the launching intent supplies and the form
     * handed to Utilities.addToJson. days holds the display form built from daysConverter labels.
     */
    private String time_hour, time_minute, days;
    private boolean isInvert;

    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying this code.
     */
    private final int RESULT_LOAD_IMAGE = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_macro);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        daysConverter = new Days(AddMacro.this);

        // Defaults for a new entry; the edit branch below overwrites them from the intent extras.
        time_hour = "0";
        time_minute = "0";
        days = "";

        position = -1;

        wallpaperManager = WallpaperManager.getInstance(AddMacro.this);

        text_time = (TextView) findViewById(R.id.text_time);
        text_days = (TextView) findViewById(R.id.text_days);
        text_brightness = (TextView) findViewById(R.id.text_brightness);
        text_contrast = (TextView) findViewById(R.id.text_contrast);
        text_hue = (TextView) findViewById(R.id.text_hue);
        text_saturation = (TextView) findViewById(R.id.text_saturation);
        text_blur = (TextView) findViewById(R.id.text_blur);
        seekbar_brightness = (SeekBar) findViewById(R.id.seekBar_brightness);
        seekbar_contrast = (SeekBar) findViewById(R.id.seekBar_contrast);
        seekbar_hue = (SeekBar) findViewById(R.id.seekBar_hue);
        seekbar_saturation = (SeekBar) findViewById(R.id.seekBar_saturation);
        seekbar_blur = (SeekBar) findViewById(R.id.seekBar_blur);
        check_invert_colors = (CheckBox) findViewById(R.id.check_invert_colors);
        background = (ImageView) findViewById(R.id.imageView);

        // Progress 100 is the neutral position, so the label starts at 0. The listener is attached
        // after setProgress, so it does not fire for these starting values, and the fields are
        // seeded by hand further down.
        seekbar_brightness.setProgress(100);
        text_brightness.setText(getResources().getString(R.string.brightness) + " :0");
        seekbar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Centered for the label only, so progress 150 shows 50. On release the raw
                // progress is passed instead, so 150 becomes a scale of 1.5 in changeBrightness.
                brightness = (float) progress-100;
                text_brightness.setText(getResources().getString(R.string.brightness) + ": " + (int) brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeBrightness(seekbar_brightness.getProgress(), true);
            }
        });

        // Progress 180 means no rotation; progress p maps to a hue shift of p minus 180 degrees,
        // e.g. 270 gives 90.
        seekbar_hue.setProgress(180);
        text_hue.setText(getResources().getString(R.string.hue) + " :0");
        seekbar_hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hue = (float) progress-180;
                text_hue.setText(getResources().getString(R.string.hue) + ": " + (int) hue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(hue==-180)
                    hue = -179;
                changeHue(hue, true);
            }
        });

        // Saturation is not centered: progress 100 leaves the colors unchanged and 0 turns them
        // gray.
        seekbar_saturation.setProgress(100);
        text_saturation.setText(getResources().getString(R.string.saturation) + " :100");
        seekbar_saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saturation = (float) progress;
                text_saturation.setText(getResources().getString(R.string.saturation) + ": " + (int) saturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeSaturation(saturation, true);
            }
        });

        // Contrast is centered like brightness; progress 100 gives 0, which changeContrast turns
        // into the identity matrix.
        seekbar_contrast.setProgress(100);
        text_contrast.setText(getResources().getString(R.string.contrast) + " :0");
        seekbar_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                contrast = (float) progress-100;
                text_contrast.setText(getResources().getString(R.string.contrast) + ": " + (int) contrast);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeContrast(contrast, true);
            }
        });

        seekbar_blur.setProgress(0);
        text_blur.setText(getResources().getString(R.string.blur) + " :0");
        seekbar_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blur = progress;
                text_blur.setText(getResources().getString(R.string.blur) + ": " + blur);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Blur has no matrix. changeImage reads the blur field directly, so this handler
                // only refreshes the field and redraws.
                blur = seekBar.getProgress();
                changeImage();
            }
        });

        // These fields need their neutral values set explicitly because no listener fired for the
        // initial progress. brightness, hue and contrast keep the zero a float field starts with.
        isInvert = false;
        blur = 0;
        saturation = 100;

        // Every toggle rebuilds the invert matrix and redraws. Whether inversion is applied is
        // decided by isInvert inside changeImage.
        check_invert_colors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isInvert = b;
                invertColors(true);
            }
        });

        Bundle extras = getIntent().getExtras();

        // Edit mode, with the extras describing a saved entry. time_hour and time_minute must be
        // decimal digits, since Integer.parseInt throws otherwise, and days is converted from its
        // stored model form to the display form.
        if (extras != null) {
            String wallpaper = extras.getString("wallpaper");
            wallpaperEditPath = wallpaper;
            time_hour = extras.getString("time_hour");
            time_minute = extras.getString("time_minute");
            days = daysConverter.fromModelToString(extras.getString("days"));
            position = extras.getInt("position");

            // The hour and minute are formatted through a string resource, split on ":", and each
            // part is passed through Utilities.correctTime before being joined again; onTimeSet
            // does the same.
            final String[] toWrite = getString(R.string.radial_time_picker_result_value, Integer.parseInt(time_hour), Integer.parseInt(time_minute)).split(":");
            final String res = Utilities.correctTime(toWrite[0]) +
                    ":" + Utilities.correctTime(toWrite[1]);
            text_time.setText(res);
            text_days.setText(days);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A path that cannot be decoded leaves wallpaper null, which the null check below
            // catches.
            this.wallpaper = BitmapFactory.decodeFile(wallpaper, bmOptions);
        } else {
            // A live wallpaper only triggers a notice; the drawable returned by getDrawable is
            // still used if it is a bitmap.
            if (wallpaperManager.getWallpaperInfo() != null) {
                liveWallpaperDialog();
            }

            try {
                // Anything other than a BitmapDrawable fails the cast and leads to the error
                // dialog, which finishes the activity when confirmed.
                final Drawable wall = wallpaperManager.getDrawable();
                this.wallpaper = ((BitmapDrawable) wall).getBitmap();
            } catch (Exception e) {
                liveWallpaperDialogError();
            }
        }
        background.setImageBitmap(wallpaper);

        // The wallpaper is missing when it could not be read; the error dialog closes the screen then
        if (wallpaper != null) {
            alteredWallpaper = wallpaper.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Redraws the filtered image from scratch. The matrices are chained with postConcat in the
     * order hue, saturation, brightness, contrast, invert, so each acts on the output of the ones
     * before it. The combined filter is applied while drawing the unfiltered wallpaper over
     * alteredWallpaper, which is then blurred in place and shown. alteredWallpaper must already
     * exist, since the canvas is built on it.
     */
    private void changeImage() {

        Canvas canvas = new Canvas(alteredWallpaper);
        Paint paint = new Paint();
        // Starts as the identity, so with no filters set the drawing copies the source unchanged.
        ColorMatrix colorFilterMatrix = new ColorMatrix();
        if (hueMatrix != null) {
            colorFilterMatrix.postConcat(hueMatrix);
        }
        if (saturationMatrix != null) {
            colorFilterMatrix.postConcat(saturationMatrix);
        }
        if (brightnessMatrix != null) {
            colorFilterMatrix.postConcat(brightnessMatrix);
        }
        if (contrastMatrix != null) {
            colorFilterMatrix.postConcat(contrastMatrix);
        }
        if (invertColorsMatrix != null && isInvert) {
            colorFilterMatrix.postConcat(invertColorsMatrix);
        }
        paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));
        Matrix matrix = new Matrix();
        canvas.drawBitmap(wallpaper, matrix, paint);
        alteredWallpaper = blur(AddMacro.this, alteredWallpaper);
        background.setImageBitmap(alteredWallpaper);
    }

    /**
     * Blurs the given bitmap in place with RenderScript's intrinsic Gaussian blur and returns the
     * same bitmap. A blur of 0 skips the script entirely and leaves the image as it is. The input
     * and output allocations are both built from the image, and the result is copied back into it
     * before the RenderScript context is destroyed.
     */
    public Bitmap blur(Context context, Bitmap image) {
        if (blur != 0) {
            RenderScript rs = RenderScript.create(context);
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, image);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, image);
            theIntrinsic.setRadius(blur);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(image);
            rs.destroy();
        }
        return image;
    }

    /**
     * Let's change the saturation of the image
     *
     * @param value    it's the seekbar value - where we decide the intensity of the filter
     * @param reloaded it's a value that indicates whether the image must be updated or not
     */
    private void changeSaturation(float value, boolean reloaded) {
        // Value 100 gives a factor of 1 and leaves colors as they are; 50 halves the saturation
        // and 0 gives grayscale.
        saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(value / 100);
        if (reloaded) {
            changeImage();
        }
    }

    /**
     * Let's change the hue of the image
     *
     * @param value    it's the seekbar value - where we decide the intensity of the filter
     * @param reloaded it's a value that indicates whether the image must be updated or not
     */
    private void changeHue(float value, boolean reloaded) {
        // Converts degrees to radians: 90 becomes pi/2, giving a cosine of 0 and a sine of 1.
        float hue = (value / 180) * (float) Math.PI;

        // At exactly 0 the identity replaces the previous hueMatrix.
        if (hue != 0) {
            float cosVal = (float) Math.cos(hue);
            float sinVal = (float) Math.sin(hue);
            // Luminance weights that sum to 1. With them, each of the first three rows of the
            // matrix below sums to 1 for any angle. Gray pixels, where red, green and blue are
            // equal, therefore keep their value, while colored pixels rotate around that gray
            // axis.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG),
                            lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
                            lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
                            lumG + cosVal * (-lumG) + sinVal * (lumG),
                            lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                            0f, 0f, 0f, 1f, 0,
                            0f, 0f, 0f, 0f, 1f
                    };
            hueMatrix = new ColorMatrix(mat);
        } else {
            hueMatrix = new ColorMatrix();
        }
        if (reloaded) {
            changeImage();
        }
    }

    /**
     * Let's change the brightness of the image
     *
     * @param value    it's the seekbar value - where we decide the intensity of the filter
     * @param reloaded it's a value that indicates whether the image must be updated or not
     */
    private void changeBrightness(float value, boolean reloaded) {
        brightnessMatrix = new ColorMatrix();
        // Scales red, green and blue by value/100 and leaves alpha alone. Value 100 changes
        // nothing, and 150 raises each channel by half, e.g. 100 to 150.
        brightnessMatrix.setScale(value / 100, value / 100, value / 100, 1);
        if (reloaded) {
            changeImage();
        }
    }

    /**
     * Let's change the contrast of the image
     *
     * @param value    it's the seekbar value - where we decide the intensity of the filter
     * @param reloaded it's a value that indicates whether the image must be updated or not
     */
    private void changeContrast(float value, boolean reloaded) {
        // Value 0 gives a factor of 1 and an offset of 0, which is the identity. Value 50 gives a
        // factor of 1.5 and an offset of (-0.75 + 0.5) * 255 = -63.75, so channel 200 becomes
        // 236.25. The offset keeps 127.5 fixed for any factor: 127.5c - 127.5c + 127.5 = 127.5.
        float contrast = value / 100 + 1;
        float o = (-.5f * contrast + .5f) * 255;
        float[] matrix = new float[]
                {
                        contrast, 0, 0, 0, o,
                        0, contrast, 0, 0, o,
                        0, 0, contrast, 0, o,
                        0, 0, 0, 1, 0
                };
        contrastMatrix = new ColorMatrix(matrix);
        if (reloaded) {
            changeImage();
        }
    }

    /**
     * This method reverses the colors of the wallpaper
     *
     * @param reloaded it's a value that indicates whether the image must be updated or not
     */
    private void invertColors(boolean reloaded) {
        // Maps each color channel c to 255 - c, so 30 becomes 225; alpha is kept.
        invertColorsMatrix = new ColorMatrix(new float[]
                {
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0
                });
        if (reloaded) {
            changeImage();
        }
    }


    /**
     * Shows a notice that a live wallpaper is active unless the "live_dialog" preference has been
     * set to false. Ticking the dialog's checkbox before pressing OK stores false there, so the
     * notice is skipped on later visits.
     */
    private void liveWallpaperDialog() {

        boolean showDialog = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean("live_dialog", true);

        if (showDialog) {
            new MaterialDialog.Builder(this)
                    .content(R.string.live_wallpaper)
                    .cancelable(false)
                    .positiveText("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (dialog.isPromptCheckBoxChecked()) {
                                SharedPreferences getPrefs = PreferenceManager
                                        .getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor e = getPrefs.edit();
                                e.putBoolean("live_dialog", false);
                                e.apply();
                            }

                        }
                    })
                    .checkBoxPromptRes(R.string.dont_show_again, false, null)
                    .show();
        }
    }

    /**
     * Used when the wallpaper could not be read as a bitmap. The dialog can only be closed with
     * OK, which finishes the activity because there is no image to edit.
     */
    private void liveWallpaperDialogError() {
        new MaterialDialog.Builder(this)
                .content(R.string.live_wallpaper_error)
                .cancelable(false)
                .positiveText("Ok")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks, other request codes and a missing result intent.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try {
                // Filters are reset before the new image is in place, so the redraw triggered by
                // resetFilters still paints the previous image. The new image is then shown
                // unfiltered.
                resetFilters();
                Uri selectedImage = data.getData();
                // The picked content URI is resolved to a file path through the MediaStore DATA
                // column. The finally block closes the cursor even if reading the column throws.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                String picturePath;
                try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                Bitmap image = BitmapFactory.decodeFile(picturePath);
                // Copied first, so an unreadable image leaves the previous one in place.
                alteredWallpaper = image.copy(Bitmap.Config.ARGB_8888, true);
                this.wallpaper = image;
                background.setImageBitmap(image);
            } catch (Exception | OutOfMemoryError e) {
                errorLoading();
            }
        }
    }

    /**
     * Restores the current system wallpaper as the source image, discarding any picked image and
     * all filter settings.
     */
    private void reloadCurrentWallpaper() {
        resetFilters();

        // Fetched again here, so a wallpaper changed while this screen was open is picked up.
        wallpaperManager = WallpaperManager.getInstance(AddMacro.this);

        if (wallpaperManager.getWallpaperInfo() != null) {
            liveWallpaperDialog();
        }
        final Drawable wall = wallpaperManager.getDrawable();
        try {
            // As in onCreate, a missing or non-bitmap drawable throws here; the previous image stays.
            wallpaper = ((BitmapDrawable) wall).getBitmap();
            background.setImageDrawable(wall);

            alteredWallpaper = wallpaper.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            errorLoading();
        }
    }

    /**
     * This method makes all the filters go back to their starting values
     */
    private void resetFilters() {
        // Setting the progress fires each slider's onProgressChanged, which refreshes its label
        // and field. The field is then set to the value the matching change method expects, and
        // each matrix is rebuilt without a redraw.
        seekbar_brightness.setProgress(100);
        brightness = 100;
        changeBrightness(brightness, false);

        seekbar_hue.setProgress(180);
        hue = 0;
        changeHue(hue, false);

        seekbar_saturation.setProgress(100);
        saturation = 100;
        changeSaturation(saturation, false);

        seekbar_contrast.setProgress(100);
        contrast = 0;
        changeContrast(contrast, false);

        // Blur has no matrix, so clearing the field is enough for the next redraw.
        seekbar_blur.setProgress(0);
        blur = 0;

        // Toggle the checkbox so that its listener redraws the image without inverted colors
        if (check_invert_colors.isChecked()) {
            check_invert_colors.setChecked(false);
        } else {
            check_invert_colors.setChecked(true);
            check_invert_colors.setChecked(false);
        }
    }

    /**
     * Reports an image that could not be loaded; unlike the live wallpaper error, it leaves the
     * activity open.
     */
    private void errorLoading() {
        new MaterialDialog.Builder(this)
                .content(R.string.load_image_error)
                .cancelable(false)
                .positiveText("Ok")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .show();
    }


    /**
     * Click handler that opens the radial time picker; the chosen time arrives in onTimeSet.
     */
    public void timePicker(View v) {

        // Select Time button was pressed. Create a RadialTimePickerDialogFragment and attach a
        // OnTimeSetListener to hear about when the user has selected a time.
        final RadialTimePickerDialogFragment rtpd = new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(this);
        rtpd.show(getSupportFragmentManager(), FRAG_TAG_TIME_PICKER);


    }

    /**
     * Builds the days string from the dialog's checkboxes, always in Monday to Sunday order and
     * joined with "-". For example, ticking Monday and Friday gives those two daysConverter labels
     * separated by one dash. With nothing ticked the result is empty, which saveMacro later
     * refuses.
     */
    public void daysPicker(View v) {

        new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_day, false)
                .title(R.string.select_days)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .titleGravity(GravityEnum.CENTER)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();

                        CheckBox check_monday = (CheckBox) view.findViewById(R.id.check_monday);
                        CheckBox check_tuesday = (CheckBox) view.findViewById(R.id.check_tuesday);
                        CheckBox check_wednesday = (CheckBox) view.findViewById(R.id.check_wednesday);
                        CheckBox check_thursday = (CheckBox) view.findViewById(R.id.check_thursday);
                        CheckBox check_friday = (CheckBox) view.findViewById(R.id.check_friday);
                        CheckBox check_saturday = (CheckBox) view.findViewById(R.id.check_saturday);
                        CheckBox check_sunday = (CheckBox) view.findViewById(R.id.check_sunday);

                        // boolean corresponding to each checkbox
                        boolean mon = check_monday.isChecked();
                        boolean tue = check_tuesday.isChecked();
                        boolean wed = check_wednesday.isChecked();
                        boolean thu = check_thursday.isChecked();
                        boolean fri = check_friday.isChecked();
                        boolean sat = check_saturday.isChecked();
                        boolean sun = check_sunday.isChecked();

                        String selection = "";

                        // WRITE TO SELECTION THE CHECKBOX SELECTED
                        if (mon)
                            selection += daysConverter.Mon() + "-";
                        if (tue)
                            selection += daysConverter.Tue() + "-";
                        if (wed)
                            selection += daysConverter.Wed() + "-";
                        if (thu)
                            selection += daysConverter.Thu() + "-";
                        if (fri)
                            selection += daysConverter.Fri() + "-";
                        if (sat)
                            selection += daysConverter.Sat() + "-";
                        if (sun)
                            selection += daysConverter.Sun() + "-";

                        // Drops the trailing dash left by the last appended day.
                        if (selection.endsWith("-"))
                            selection = selection.substring(0, selection.length() - 1);

                        onDaysSet(selection);
                    }

                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .show();


    }

    /**
     * Only the display form is kept; daysConverter turns it into the stored model form at save
     * time.
     */
    private void onDaysSet(String selection) {
        days = selection;
        text_days.setText(selection);
    }

    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        // Stored unpadded, so 7 and 5 become "7" and "5"; only the label goes through the
        // formatting.
        time_hour = "" + hourOfDay;
        time_minute = "" + minute;

        final String[] toWrite = getString(R.string.radial_time_picker_result_value, hourOfDay, minute).split(":");
        final String res = Utilities.correctTime(toWrite[0]) +
                ":" + Utilities.correctTime(toWrite[1]);
        text_time.setText(res);
    }

    /**
     * Saving goes ahead only when both the time label and the days label show non-empty text;
     * otherwise a toast asks for them.
     */
    public void saveMacro(View v) {
        if(!text_time.getText().toString().equals("") && !text_days.getText().toString().equals("")){
            (new SaveMacroTask(AddMacro.this)).execute();
        }
        else
            Toast.makeText(AddMacro.this, getResources().getString(R.string.add_time_days), Toast.LENGTH_LONG).show();
    }

    /**
     * This method saves a macro
     */
    private void saveMacroTask() {
        // A new entry is saved with position -1. An edit first deletes the image file of the entry
        // being edited, then saves the new image and passes the entry's position to
        // Utilities.addToJson. A failed delete is only printed, and the save continues.
        if (position == -1) {
            // The filtered copy is saved, not the source. "temp" is passed as the name argument,
            // and the returned filename is what gets recorded.
            String filename = Utilities.saveWallpaper(AddMacro.this, "temp", alteredWallpaper);

            String daysConverted = daysConverter.fromStringToModel(days);
            Utilities.addToJson(AddMacro.this, time_hour, time_minute, daysConverted, filename, -1);
        } else {
            try {
                FileUtils.forceDelete(new File(wallpaperEditPath));
            } catch (IOException e) {
                e.printStackTrace();
            }

            final String filename = Utilities.saveWallpaper(AddMacro.this, "temp", alteredWallpaper);
            String daysConverted = daysConverter.fromStringToModel(days);
            Utilities.addToJson(AddMacro.this, time_hour, time_minute, daysConverted, filename, position);
        }
        // Runs on SaveMacroTask's background thread; the task's onPostExecute still shows the
        // toast and dismisses the progress dialog afterwards.
        finish();
    }

    /**
     * Offers three choices: pick an image from the gallery, cancel, or reload the current system
     * wallpaper.
     */
    public void loadImage(View v) {
        new MaterialDialog.Builder(this)
                .content(R.string.load_image_dialog)
                .cancelable(true)
                .positiveText(R.string.load_image_confirm)
                .neutralText(R.string.cancel)
                .negativeText(R.string.load_image_reload)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.cancel();

                        // The result comes back in onActivityResult under RESULT_LOAD_IMAGE.
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                        reloadCurrentWallpaper();
                    }
                })
                .show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_macro, menu);
        return true;
    }

    /**
     * Only the modder menu item is handled here; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_wallpaper_modder:
                wallpaperModder();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void wallpaperModder() {
        new MaterialDialog.Builder(this)
                .content(R.string.wallpaper_modder_dialog)
                .cancelable(true)
                .positiveText(R.string.wallpaper_modder_go)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openWallpaperModder();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Launches the companion package if it is installed. getApplicationInfo throws when it is not,
     * and the catch opens the package's store page instead. An installed package without a launch
     * intent does nothing.
     */
    private void openWallpaperModder() {
        PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getApplicationInfo("com.dalrevio.wallpapermodder", 0);
            Intent launchIntent = this.getPackageManager()
                    .getLaunchIntentForPackage("com.dalrevio.wallpapermodder");
            if (launchIntent != null) {
                this.startActivity(launchIntent);
            }

        } catch (PackageManager.NameNotFoundException e) {
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google" +
                            ".com/store/apps/details?id=com.dalrevio.wallpapermodder")));
        }
    }

    /**
     * Runs saveMacroTask off the main thread behind a progress dialog that cannot be dismissed, so
     * the screen cannot be used while the file and entry are written.
     */
    class SaveMacroTask extends AsyncTask<Void, Void, Void> {

        private MaterialDialog dialog;
        /**
         * Context used for the completion toast.
         */
        private Context context;

        public SaveMacroTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            dialog = new MaterialDialog.Builder(AddMacro.this)
                    .content(R.string.add_macro_progress)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveMacroTask();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Toast.makeText(context, AddMacro.this.getResources().getString(R.string.add_macro_completed), Toast
                    .LENGTH_SHORT).show();
            super.onPostExecute(result);
            dialog.dismiss();
        }

    }
}
