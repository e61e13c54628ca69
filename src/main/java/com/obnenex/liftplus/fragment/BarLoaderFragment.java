package com.obnenex.liftplus.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.custom.CustomTypefaceSpan;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;
import com.obnenex.liftplus.custom.CustomTypefaceToggleButton;
import com.obnenex.liftplus.custom.FlowLayout;
import com.obnenex.liftplus.model.Plate;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.AnimationHelper;
import com.obnenex.liftplus.util.PrefUtils;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.WeightUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment provides a weight slider and graphic for how to load plates on a bar.
 */
@SuppressLint("NewApi")
public class BarLoaderFragment extends BaseFragment {
    /**
     * Not read anywhere in this class.
     */
    private static final String TAG = "BarLoaderFragment";

    private View mPlatesContainer;
    private View mWeightContainer;

    private Spinner mBarTypeSpinner;
    private Spinner mUnitTypeSpinner;

    private Switch mCollarsSwitch;

    private SeekBar mWeightSeekBar;
    private CustomTypefaceTextView mWeight;
    /** The unit that the seek bar's progress is in: true for pounds. */
    private boolean mProgressInPounds;

    private List<View> mPlateButtons = new ArrayList<>();

    /**
     * Takes no arguments; all initial state comes from preferences in onViewCreated.
     */
    public static Fragment newInstance() {
        return new BarLoaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_bar_loader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_bar_loader));

        mPlatesContainer = view.findViewById(R.id.platesContainer);
        mWeightContainer = view.findViewById(R.id.weightContainer);

        mBarTypeSpinner = (Spinner) view.findViewById(R.id.spnBarType);
        mCollarsSwitch = (Switch) view.findViewById(R.id.swcCollars);
        mUnitTypeSpinner = (Spinner) view.findViewById(R.id.spnUnitType);

        View weightSlider = view.findViewById(R.id.weightSlider);
        mWeightSeekBar = (SeekBar) weightSlider.findViewById(R.id.sliderSeekBar);
        mWeight = (CustomTypefaceTextView) view.findViewById(R.id.txtValue);

        // setup unit type spinner & selection
        final String[] unitTypes = getResources().getStringArray(R.array.unitTypes);
        ArrayAdapter<String> unitTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, unitTypes);
        unitTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUnitTypeSpinner.setAdapter(unitTypeAdapter);
        String unitType = PrefUtils.getUnitType(getActivity());
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitTypes[i].equals(unitType)) {
                mUnitTypeSpinner.setSelection(i);
                break;
            }
        }
        // The saved selection is applied before this listener is attached, so restoring it does
        // not go through the listener directly.
        mUnitTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // update the unit, then the available plates and plate tags
                updateUnit();
                // Plates are rebuilt for the new unit before the tags are computed, so the tags
                // never mix plates of the old unit with weights of the new one.
                updateAvailablePlates();
                updatePlateTags();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Called directly because restoring the selection above is not relied on to reach the
        // listener.
        updateUnit();

        // setup bar type spinner & selection
        String[] barTypes = getResources().getStringArray(R.array.barTypes);
        ArrayAdapter<String> barTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, barTypes);
        barTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBarTypeSpinner.setAdapter(barTypeAdapter);
        String barType = PrefUtils.getBarType(getActivity());
        for (int i = 0; i < barTypes.length; i++) {
            if (barTypes[i].equals(barType)) {
                mBarTypeSpinner.setSelection(i);
                break;
            }
        }
        mBarTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // update plate tags
                updatePlateTags();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // setup use collars switch
        // NOTE: setting the checked state will trigger the onCheckedChangeListener so make sure
        // this set is before the listener is set
        mCollarsSwitch.setChecked(PrefUtils.useCollars(getActivity()));

        // setup weight slider
        mWeightSeekBar.setMax(WeightUtils.getMaxWeight(getActivity(), isPounds()));
        mWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Button clicks and updateUnit set progress in code and update the text
                // themselves. Plate tags are recomputed only when tracking stops, not on every
                // drag step.
                if (fromUser) {
                    // update text
                    mWeight.setText(createWeightSpannable(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // scale up the weight text
                AnimationHelper.scale(getActivity(), mWeight, 1.2f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // scale down the weight text
                AnimationHelper.scale(getActivity(), mWeight, 1f);
                // update text
                mWeight.setText(createWeightSpannable(seekBar.getProgress()));
                // update plate tags
                updatePlateTags();
            }
        });
        // set listeners on increment & decrement buttons
        weightSlider.findViewById(R.id.imgSliderIncrement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // increment progress
                mWeightSeekBar.setProgress(mWeightSeekBar.getProgress() + 1);
                // update text
                mWeight.setText(createWeightSpannable(mWeightSeekBar.getProgress()));
                // update plate tags
                updatePlateTags();
            }
        });
        weightSlider.findViewById(R.id.imgSliderDecrement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // decrement progress
                mWeightSeekBar.setProgress(mWeightSeekBar.getProgress() - 1);
                // update text
                mWeight.setText(createWeightSpannable(mWeightSeekBar.getProgress()));
                // update plate tags
                updatePlateTags();
            }
        });

        // Attached only after the saved collar state has been applied, so restoring it does not
        // run updatePlateTags before the plates exist.
        mCollarsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // update plate tags
                updatePlateTags();
            }
        });

        // update the available plates
        updateAvailablePlates();

        // update the plate tags
        updatePlateTags();
    }

    /**
     * Converts the current progress when it is in the other unit; a call for the unit it is
     * already in keeps it. On the first call progress is still 0.
     */
    private void updateUnit() {
        boolean isPounds = isPounds();

        // convert progress before the new maximum can clamp it, then setup available weight
        int progress = isPounds == mProgressInPounds ? mWeightSeekBar.getProgress() : isPounds
            ? Util.kilogramsToPounds(mWeightSeekBar.getProgress())
            : Util.poundsToKilograms(mWeightSeekBar.getProgress());
        mProgressInPounds = isPounds;
        mWeightSeekBar.setMax(WeightUtils.getMaxWeight(getActivity(), isPounds));
        mWeightSeekBar.setProgress(progress);

        // update text
        mWeight.setText(createWeightSpannable(mWeightSeekBar.getProgress()));
    }

    /**
     * Utility function to determine if the weight unit is pounds.
     * @return true if pounds, false if kilograms
     */
    private boolean isPounds() {
        // Compares against the localized pounds label. A null selection is not equal, so it counts
        // as kilograms.
        return getString(R.string.unit_pounds).equals(mUnitTypeSpinner.getSelectedItem());
    }

    /**
     * Utility function to get the weight unit abbreviation.
     * @return string that represents the weight unit
     */
    private String getUnitAbbreviation() {
        return WeightUtils.getUnitAbbreviation(getActivity(), isPounds());
    }

    /**
     * Simple method to update the available plate buttons. This will create a new view for each
     * available plate. Then for each one, add a checked change listener that runs the update plate
     * tags method. This should be used any time the unit type changes so all plates can update
     * their labels. Plate button states are persisted.
     */
    private void updateAvailablePlates() {
        // get the available plates container
        final FlowLayout availablePlatesContainer = (FlowLayout) mPlatesContainer.findViewById(R.id.availablePlatesContainer);
        // Old buttons are dropped together with their list below, so updatePlateTags only sees
        // plates of the current unit.
        availablePlatesContainer.removeAllViews();

        // get all plate weights
        List<Plate> plates = new ArrayList<>(WeightUtils.getDefaultPlates(isPounds()));
        // Replaced, not cleared. Each button's tag holds its Plate for updatePlateTags.
        mPlateButtons = new ArrayList<>();
        int index = 0;
        for (final Plate p : plates) {
            // create view then add to container
            View plateButton = LayoutInflater.from(getActivity()).inflate(R.layout.view_plate, null);
            CustomTypefaceToggleButton button = (CustomTypefaceToggleButton) plateButton.findViewById(R.id.btnPlate);

            // The saved state is set before the listener is attached, so building the buttons
            // neither recomputes tags nor writes preferences.
            button.setChecked(PrefUtils.isPlateAvailable(getActivity(), p, isPounds()));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // update the plate tags
                    updatePlateTags();
                    // set value in preferences
                    PrefUtils.setAvailablePlate(getActivity(), p, isPounds(), isChecked);
                }
            });
            // ToggleButton replaces its text with textOn/textOff when its checked state is
            // applied. All three are set to the same spannable so the label never changes on
            // toggle.
            Spannable s = createAvailablePlateWeightSpannable(Util.formatWeight(p.getWeight()), getUnitAbbreviation());
            button.setText(s);
            button.setTextOff(s);
            button.setTextOn(s);
            button.setText(s);
            plateButton.setTag(p);
            availablePlatesContainer.addView(plateButton);

            // add plate button to list for later
            mPlateButtons.add(plateButton);

            // animate in
            plateButton.setAlpha(0);
            // Fades in with a staggered start of 100 ms per button; the third button (index 2)
            // starts after 200 ms.
            plateButton.animate()
                       .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                       .setStartDelay(index * 100)
                       .alpha(1);
            index++;
        }
    }

    /**
     * Simple method to get the background resource ID for the plate tag of a given plate.
     * @param plate the plate to lookup
     * @return drawable resource id
     */
    private int getPlateTagResId(Plate plate) {
        // BLACK and any color without its own case get the black background.
        int resId;
        switch (plate.getColor()) {
            case RED:
                resId = R.drawable.plate_tag_red_bg;
                break;
            case BLUE:
                resId = R.drawable.plate_tag_blue_bg;
                break;
            case YELLOW:
                resId = R.drawable.plate_tag_yellow_bg;
                break;
            case GREEN:
                resId = R.drawable.plate_tag_green_bg;
                break;
            case WHITE:
                resId = R.drawable.plate_tag_white_bg;
                break;
            case BLACK:
            default:
                resId = R.drawable.plate_tag_black_bg;
                break;
        }

        return resId;
    }

    /**
     * This method takes a weight amount and divides it down to the plate weights to show
     * how to load a bar with the specified weight in the specified unit of measurement.
     */
    private void updatePlateTags() {
        // subtract the bar weight and, if used, the collar weight
        float weight = mWeightSeekBar.getProgress() - WeightUtils.getBarWeight(getActivity(), (String) mBarTypeSpinner.getSelectedItem(), isPounds());
        if (mCollarsSwitch.isChecked()) {
            int collarWeight = 5;
            if (isPounds()) {
                collarWeight = Util.kilogramsToPounds(collarWeight);
            }
            weight -= collarWeight;
        }

        // grab the available plates
        List<Plate> availablePlates = new ArrayList<>();
        // Only buttons checked right now count, which includes a toggle that is still being
        // handled.
        for (View v : mPlateButtons) {
            CustomTypefaceToggleButton button = (CustomTypefaceToggleButton) v.findViewById(R.id.btnPlate);
            if (button.isChecked()) {
                availablePlates.add((Plate) v.getTag());
            }
        }

        List<Plate> plates = WeightUtils.getWeightAsPlates(weight, availablePlates);

        View plateTagsDivider = mWeightContainer.findViewById(R.id.plateTagsDivider);
        LinearLayout plateTagsContainer = (LinearLayout) mWeightContainer.findViewById(R.id.plateTagsContainer);
        if (plates.isEmpty()) {
            // no plates to show, hide the tags
            plateTagsDivider.setVisibility(View.GONE);
            plateTagsContainer.setVisibility(View.GONE);
        } else {
            // Fades the divider only when it changes from hidden to shown, so later weight changes
            // do not replay the animation.
            if (plateTagsDivider.getVisibility() != View.VISIBLE) {
                plateTagsDivider.setVisibility(View.VISIBLE);
                plateTagsDivider.setAlpha(0);
                plateTagsDivider.animate().setDuration(getResources().getInteger(android.R.integer.config_longAnimTime)).alpha(1);
            }

            plateTagsContainer.setVisibility(View.VISIBLE);
            plateTagsContainer.removeAllViews();

            // group plates of the same weight together as a single tag
            LinkedHashMap<Float, List<Plate>> plateMap = new LinkedHashMap<>();
            for (Plate p : plates) {
                float key = p.getWeight();
                if (plateMap.containsKey(key)) {
                    // key exists, grab plate list and add plate to it
                    plateMap.get(key)
                            .add(p);
                } else {
                    // key does not exist yet, create list and add to map
                    List<Plate> temp = new ArrayList<>();
                    temp.add(p);
                    plateMap.put(key, temp);
                }
            }

            // create a tag for each plate weight
            int index = 0;
            for (Map.Entry<Float, List<Plate>> entry : plateMap.entrySet()) {
                // create view then add to container
                View plateTagView = LayoutInflater.from(getActivity()).inflate(R.layout.view_plate_tag, null);

                // set the plate count
                CustomTypefaceTextView txtCount = (CustomTypefaceTextView) plateTagView.findViewById(R.id.txtPlateTagCount);
                // The number of plates of this weight in the computed list.
                txtCount.setText(String.valueOf(entry.getValue().size()));

                // set the plate weight
                CustomTypefaceTextView txtWeight = (CustomTypefaceTextView) plateTagView.findViewById(R.id.txtPlateTagWeight);
                Spannable s = createPlateTagWeightSpannable(Util.formatWeight(entry.getKey()), getUnitAbbreviation());
                txtWeight.setText(s);

                // need to save the padding before changing the background
                Rect padding = new Rect(txtCount.getPaddingLeft(),
                    txtCount.getPaddingTop(),
                    txtCount.getPaddingRight(),
                    txtCount.getPaddingBottom());

                // set the background
                txtCount.setBackgroundResource(getPlateTagResId(entry.getValue().get(0)));

                // restore padding after setting the background resource
                txtCount.setPadding(padding.left, padding.top, padding.right, padding.bottom);

                // add view to container
                plateTagsContainer.addView(plateTagView);

                // animate in
                plateTagView.setAlpha(0);
                // Starts offset to the right and slides back to x = 0 while fading in, staggered
                // by 100 ms per tag.
                plateTagView.setX(getResources().getDimensionPixelSize(R.dimen.content_three_halves_padding));
                plateTagView
                    .animate()
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setStartDelay(index * 100)
                    .alpha(1)
                    .x(0);

                // if not the first plate, update layout parameters
                if (index > 0) {
                    // grab layout params, adjust, and reset
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) plateTagView.getLayoutParams();
                    layoutParams.setMargins(layoutParams.leftMargin,
                        getResources().getDimensionPixelSize(R.dimen.default_half_padding),
                        layoutParams.rightMargin,
                        layoutParams.bottomMargin);
                }
                index++;
            }
        }
    }

    /**
     * Renders the number, then the unit in upper case on a second line at half size in the light
     * condensed font.
     */
    private Spannable createWeightSpannable(int value) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(String.valueOf(value));

        // get the start and end of the sub-text
        int start = spannable.length();
        spannable.append(Util.LINE_BREAK + WeightUtils.getUnit(getActivity(), isPounds()).toUpperCase());
        int end = spannable.length();

        // set span on subtext
        spannable.setSpan(new RelativeSizeSpan(0.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getResources().getAssets(), "fonts/RobotoCondensed-Light.ttf")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.stat_label_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * The abbreviation follows the value directly with no separator, at 0.75 size and in its own
     * color.
     */
    private Spannable createPlateTagWeightSpannable(String value, String abv) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(value);

        // get the start and end of the sub-text
        int start = spannable.length();
        spannable.append(abv);
        int end = spannable.length();

        // set span on subtext
        spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.plate_tag_weight_unit_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getResources().getAssets(), "fonts/RobotoCondensed-Light.ttf")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * The unit is put on a second line at 0.6 size so plate buttons show the weight first.
     */
    private Spannable createAvailablePlateWeightSpannable(String value, String uom) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(value);

        // get the start and end of the sub-text
        int start = spannable.length();
        spannable.append(Util.LINE_BREAK + uom);
        int end = spannable.length();

        // set span on sub text
        spannable.setSpan(new RelativeSizeSpan(0.6f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }
}
