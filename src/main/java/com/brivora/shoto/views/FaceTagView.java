/*
 * Draws a circular marker over one face in a photo, with a tooltip label under it that shows the
 * face's name or a prompt, and a close button when a name is known. Callers set the callback and
 * the two drawer-state values, then call setFace. setFace sizes and places the marker and picks
 * tagged or untagged mode. Unless a drawer value is 1, it shows the tooltip and posts an entrance
 * animation. A tap on the label, or on an untagged circle, becomes an onEditFace call with a
 * screen centre and a zoom factor. A tap on the close button becomes onFaceTagRemoved. The enabled
 * state of this view gates every one of these handlers.
 */
package com.brivora.shoto.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.feature.bottomShare.BottomShareView;
import com.brivora.shoto.interfaces.FaceTagEditedCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.tooltip.Tooltip;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.views.buttons.AlphaImageButton;

import java.lang.ref.WeakReference;

public class FaceTagView extends RelativeLayout {

    /**
     * Receives edit and remove events; while null, taps still run their tracking and position
     * maths but report nothing.
     */
    FaceTagEditedCallback callback;
    AlphaImageButton close;
    /**
     * Built once in init and reused by setFace, showTip, hideTip and remove.
     */
    Tooltip.TooltipView tooltipView;
    ImageView circle;
    /**
     * Set by setFace, passed back through the callback, and read by showAwesomeAnimation for its
     * id checks, so setFace must run before the posted animation.
     */
    Face face;
    /**
     * Replaced on every showAwesomeAnimation call, so stopAnimation reaches only the most recent
     * set.
     */
    AnimatorSet animatorSet;
    WeakReference<BottomShareView> weakView;
    WeakReference<SingleImageActivity> weakActivity;
    private boolean toggleTouch = true;
    /**
     * True when setFace received a non-empty name; while true, handleCircleTap ignores taps on the
     * circle.
     */
    boolean faceAlreadyTagged = false;
    /**
     * Both start at 0, so setFace shows the tooltip unless a setter stores 1 in either before
     * setFace runs.
     */
    private int bmViewState, bmViewStateDirection;
    private int viewStateBottomShare;


    public FaceTagView(Context context) {
        super(context);
        init();
    }

    public FaceTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {

        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById can reach them next.
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);

        circle = findViewById(R.id.circle);
        circle.setImageResource(R.drawable.filled_circle_white);
        // This first listener only swaps the drawable; editTag later replaces it for untagged
        // faces.
        circle.setOnClickListener(view -> circle.setImageResource(R.drawable.blue_circle_dotted));

        if (Build.VERSION.SDK_INT >= 21)
            circle.setElevation(4);

        // init runs from the constructor, so the field is still null here on first use; this
        // matters only if init runs again.
        if (tooltipView != null)
            tooltipView.remove();

        // Both inside and outside taps are set not to close the tooltip, so it goes away only
        // through hideTip or remove.
        Tooltip.ClosePolicy closePolicy = new Tooltip.ClosePolicy()
                .insidePolicy(false, false)
                .outsidePolicy(false, false);

        tooltipView =
                //noinspection ConstantConditions
                Tooltip.make(getContext(),
                        new Tooltip.Builder(Util.getRandomIntBetween(1, 100))
                                .anchor(circle, Tooltip.Gravity.BOTTOM)
                                .closePolicy(closePolicy, -1)
                                .maxWidth(500)
                                .fitToScreen(true)
                                .withArrow(true)
                                .withStyleId(R.style.FaceTooltipLayout)
                                .withOverlay(false)
                                .withCustomView(R.layout.custom_face_tag_name)
                                .floatingAnimation(null)
                                .build()
                );

        // The custom view comes from R.layout.custom_face_tag_name; if it is null, no listeners
        // are wired and the label shows text but ignores taps.
        View v = tooltipView.getCustomView();
        
        if (v != null) {

            close = v.findViewById(R.id.close);

            if(close != null) {
                // A removal is reported only while this view is enabled and a callback is set.
                close.setOnClickListener(v1 -> {
                    if(isEnabled()) {
                        if (callback != null) {
                            callback.onFaceTagRemoved(face);
                        }
                    }
                });
                // Hidden until setFace finds a name for the face.
                close.setVisibility(View.GONE);
            }
            // A tap on the label is handled while this view is enabled: it is tracked and then
            // sent through triggerTap.
            v.setOnClickListener(view -> {
                if (isEnabled()) {
                    AnalyticsLib.track("phototagtap");
                    triggerTap();
                }
                else if(weakActivity != null && !weakActivity.get().isBottomShareViewExpanded()) {
                    if (isEnabled()) {
                        AnalyticsLib.track("phototagtap");
                        triggerTap();
                    }
                }
            });
        }

        tooltipView.setTextColor(Util.getColor(R.color.white_90));
        // Puts the white circle back and hides the close button, so the view starts in the
        // untagged look.
        resetElement();
        // Lets children draw outside their own bounds, so the scaled light circle and the moving
        // particles are not cut off at their edges.
        setClipChildren(false);
    }

    /**
     * Always returns true.
     */
    public Boolean resetElement() {
        circle.setImageResource(R.drawable.filled_circle_white);
        if(close != null)
            close.setVisibility(View.GONE);
        return true;
    }

    public void setFaceEditedCallback(FaceTagEditedCallback callback) {
        this.callback = callback;
    }

    /**
     * w and h are the marker size in pixels; the marker always sits at a fixed 95dp, 80dp offset
     * inside this view, whatever face is passed.
     */
    public void setFace(Face face, int w, int h, String faceTagName, boolean isFirstFace) {

        this.face = face;

        float xPos = Util.convertDpToPixel(95, getContext());
        float yPos = Util.convertDpToPixel(80, getContext());

        //noinspection SuspiciousNameCombination
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = w;
        params.height = h;

        circle.setX(xPos);
        circle.setY(yPos);
        circle.setLayoutParams(params);

        // The cast truncates the dimension before the multiply, so 20.6px gives 100, not 103.
        int radiusVal = (int) getContext().getResources().getDimension(R.dimen.face_tag_parent_radius) * 5;

        FrameLayout.LayoutParams paramsL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The side is the 95dp offset plus the value above; at 2x density with a 20px radius that
        // is 190 + 100 = 290px, and the height copies the width so the view is square.
        paramsL.width = (int) xPos + radiusVal;
        paramsL.height = paramsL.width;
        setLayoutParams(paramsL);


        // TextUtils.isEmpty treats null as empty, so a null name takes the untagged branch too.
        if (!TextUtils.isEmpty(faceTagName)) {
            //tag available
            faceAlreadyTagged = true;
        } else {
            // Routes circle taps through handleCircleTap, which lets untagged faces open the
            // editor.
            editTag();
            //no tag, need to tag
            faceTagName = Util.getString(R.string.who_is_this);
            faceAlreadyTagged = false;
        }

        tooltipView.setText(faceTagName);

        // The close button is shown only for named faces; untagged faces keep it hidden from
        // resetElement.
        if (faceAlreadyTagged) {
            if(close != null)
                close.setVisibility(View.VISIBLE);
        }

        // The circle stays transparent until the animation's alpha animator runs; if the drawer
        // check below fails, it stays invisible.
        circle.setAlpha(0.f);

        // 1 is the collapsed drawer state
        if(bmViewState != 1 &&
                bmViewStateDirection != 1) {
            tooltipView.show();
            // Posted so the animation runs on a later UI-thread turn, after the new position and
            // layout params are applied.
            circle.post(() -> showAwesomeAnimation(circle, w, h, isFirstFace));
        }
    }


    /**
     * Named faces ignore circle taps; for them only the label and the close button respond.
     */
    private void handleCircleTap() {
        if (faceAlreadyTagged)
            return;
        triggerTap();
    }

    /**
     * Builds the point the editor zooms toward. That point is this view's on-screen top-left,
     * moved up and left by 20dp, plus half its measured size.
     */
    private void triggerTap() {

        circle.setImageResource(R.drawable.blue_circle_dotted);

        int d = Util.dpToPx(20);

        int absLeft = SupportUtil.getAbsoluteLeft(this);
        int absTop = SupportUtil.getAbsoluteTop(this);

        // The 20dp is subtracted only when the coordinate is larger than it, so a view near the
        // screen edge keeps its coordinate instead of going to zero or below.
        if (absLeft > d) {
            absLeft -= d;
        }
        if (absTop > d) {
            absTop -= d;
        }

        int width;

        width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // For example, absLeft 300 with d = 40 (20dp at 2x density) becomes 260, and a measured
        // width of 290 then gives a centre of 260 + 145 = 405.
        absLeft += width / 2;
        absTop += height / 2;

        float maxScale;

        // The bounds are inclusive pixel widths: 120 gives 2.5, 290 gives 2.0, 400 gives 1.5 and
        // 600 gives 1.1, so smaller tags get a stronger zoom.
        if (width <= 150)
            maxScale = 2.5f;
        else if (width <= 300)
            maxScale = 2.f;
        else if (width <= 500)
            maxScale = 1.5f;
        else
            maxScale = 1.1f;

        if (callback != null )
            callback.onEditFace(face, absLeft, absTop, maxScale);
    }
    
    /**
     * Replaces the listener set in init and makes the circle visible; taps count only while this
     * view is enabled.
     */
    public void editTag() {
        circle.setVisibility(VISIBLE);
        circle.setOnClickListener(view -> {
            if (isEnabled()) {
                handleCircleTap();
            }
        });
    }

    /**
     * Passing true hides the circle; passing false shows it again with the plain white drawable.
     */
    public void reset(boolean showFaceTag) {
        if (showFaceTag) {
            circle.setVisibility(View.GONE);
        } else {
            circle.setVisibility(View.VISIBLE);
            Drawable cc = ContextCompat.getDrawable(getContext(), R.drawable.filled_circle_white);
            circle.setImageDrawable(cc);
        }
    }

    /**
     * The isShown check stops a show call on a tooltip that is already visible.
     */
    public void showTip() {
        if (tooltipView != null) {
            if (!tooltipView.isShown())
                tooltipView.show();
        }
    }

    public void hideTip() {
        if (tooltipView != null) {
            if (tooltipView.isShown())
                tooltipView.hide();
        }
    }

    /**
     * Only the tooltip is taken down; the circle and any animation views stay in this layout.
     */
    public void remove() {
        if (tooltipView != null)
            tooltipView.remove();
    }

    /**
     * Cancels only a set that is still running; the views it animated remain as children.
     */
    public void stopAnimation() {
        if (animatorSet != null)
            if (animatorSet.isRunning())
                animatorSet.cancel();
    }

    public void setToggleTouch(boolean toggleTouch) {
        this.toggleTouch = toggleTouch;
    }

    /**
     * Children are switched before this view itself, so every descendant matches the new state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        LogUtil.print("enable state: " + enabled);
        enableDisableViewGroup(this, enabled);
        super.setEnabled(enabled);
    }

    /**
     * Walks the tree depth first and reaches only views under the given group.
     */
    public void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    /**
     * Spawns six small icons that fly outward from the marker, three from each upper corner, with
     * a pale circle that grows and fades behind it. Each call adds seven views to this layout, and
     * none are removed here.
     */
    private void showAwesomeAnimation(final ImageView circle, final int originalWidth, final int originalHeight, boolean isBgAnimationNeeded) {

        float X = circle.getX();
        float Y = circle.getY();

        circle.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.filled_circle_white));

        // All six icons share this one square params object of the small image size.
        int iconSize = (int) (getContext().getResources().getDimension(R.dimen.small_image_dimen));

        int padding = (int) getContext().getResources().getDimension(R.dimen.image_gap);

        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);

        AppCompatImageView boxRight = new AppCompatImageView(getContext());
        AppCompatImageView circleRight = new AppCompatImageView(getContext());
        AppCompatImageView crossRight = new AppCompatImageView(getContext());
        AppCompatImageView boxLeft = new AppCompatImageView(getContext());
        AppCompatImageView circleLeft = new AppCompatImageView(getContext());
        AppCompatImageView crossLeft = new AppCompatImageView(getContext());

        AppCompatImageView[] emojies = new AppCompatImageView[]{boxLeft, circleLeft, crossLeft, boxRight, circleRight, crossRight};
        // Indexed in step with emojies, so each side gets a box, a circle and a cross.
        int[] res = new int[]{R.drawable.face_tag_box, R.drawable.face_tag_circle, R.drawable.face_tag_cross, R.drawable.face_tag_box, R.drawable.face_tag_circle, R.drawable.face_tag_cross};

        for (int i = 0, emojiesLength = emojies.length; i < emojiesLength; i++) {
            AppCompatImageView view = emojies[i];
            view.setLayoutParams(layoutParams);
            view.setImageResource(res[i]);
        }

        // Both offsets are derived from the width; both centres from the height
        float posLeftTemp = (float) (Math.cos(Math.toRadians(45)) * originalWidth / 2.0);
        float posTopTemp = (float) (Math.sin(Math.toRadians(45)) * originalWidth / 2.0);
        // For example, with w = h = 200, X = 190 and Y = 160, posLeftTemp is about 70.7. That
        // gives posLeft = 360.7 and posTop = 189.3, and with a 40px icon, posLeftSide = 219.3. The
        // integer division also drops half a pixel for odd heights.
        float posLeft = X + (originalHeight / 2) + posLeftTemp;
        float posTop = Y + (originalHeight / 2) - posTopTemp;
        float posLeftSide = X + (originalHeight / 2) - posLeftTemp - iconSize;

        // All three icons on a side start at the same point and separate only through the
        // translation animators below.
        boxRight.setX(posLeft);
        boxRight.setY(posTop);

        boxLeft.setX(posLeftSide);
        boxLeft.setY(posTop);

        addView(boxRight);
        addView(boxLeft);


        circleRight.setX(posLeft);
        circleRight.setY(posTop);
        addView(circleRight);

        crossRight.setX(posLeft);
        crossRight.setY(posTop);
        addView(crossRight);

        circleLeft.setX(posLeftSide);
        circleLeft.setY(posTop);
        addView(circleLeft);

        crossLeft.setX(posLeftSide);
        crossLeft.setY(posTop);
        addView(crossLeft);

        animatorSet = new AnimatorSet();

        ObjectAnimator iconAlphaAnim;
        // With the background effect, the circle fades in and back out over 1500ms after a 250ms
        // delay. Without it, the circle reaches full alpha almost at once.
        if (isBgAnimationNeeded) {
            iconAlphaAnim = ObjectAnimator.ofFloat(circle, "alpha", 0, 1, 0);
        } else {
            iconAlphaAnim = ObjectAnimator.ofFloat(circle, "alpha", 0, 1);
        }

        iconAlphaAnim.setDuration(isBgAnimationNeeded ? 1500 : 1);
        iconAlphaAnim.setStartDelay(isBgAnimationNeeded ? 250 : 1);
        iconAlphaAnim.setTarget(circle);

        boolean showFaceAnimation = PreferencesUtil.getShowFaceParticleAnimation();

        // The circle is visible when the face has neither a contact id nor another id, or when the
        // particle preference is on. Otherwise it is INVISIBLE, and its alpha animation runs
        // unseen.
        if((face.isContactIdEmpty() && face.isOtherIdEmpty())
                || showFaceAnimation)
            circle.setVisibility(VISIBLE);
        else
            circle.setVisibility(INVISIBLE);

        ObjectAnimator floatAnimX = ObjectAnimator.ofFloat(circle, "scaleX", 0, 1);
        ObjectAnimator floatAnimY = ObjectAnimator.ofFloat(circle, "scaleY", 0, 1);
        floatAnimX.setDuration(500);
        floatAnimY.setDuration(500);

        floatAnimX.setTarget(circle);
        floatAnimY.setTarget(circle);

        // The whole set waits 500ms before starting with the background effect, and starts at once
        // without it.
        animatorSet.setStartDelay(isBgAnimationNeeded ? 500 : 0);

        // A duration of 0 makes the particle, light circle and fade animators finish at once.
        long duration = isBgAnimationNeeded ? 1000 : 0;

        // Each particle travels 50dp along its angle; at 2x density that is 100px, split into an x
        // and a y part.
        float elevatePoint = Util.convertDpToPixel(50, getContext());

        float elevatePointLeft = elevatePoint;
        float elevatePointTop = elevatePoint;

        // The box on the right moves at 45 degrees, about +70.7 and -70.7px at 100px.
        double halfCos = Math.cos(Math.toRadians(45));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojiboxRightTranslationX = ObjectAnimator.ofFloat(boxRight, "translationX", posLeft, posLeft + (float) ((double) elevatePointLeft * halfCos));
        double halfBoxSin = Math.cos(Math.toRadians(45));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojiboxRightTranslationY = ObjectAnimator.ofFloat(boxRight, "translationY", posTop, posTop - (float) ((double) elevatePointTop * halfBoxSin));
        EmojiboxRightTranslationX.setDuration(duration);
        EmojiboxRightTranslationY.setDuration(duration);
        EmojiboxRightTranslationX.setTarget(boxRight);
        EmojiboxRightTranslationY.setTarget(boxRight);

        // The circle on the right moves 10 degrees off vertical, about +17.4 and -98.5px, so it
        // rises almost straight up.
        double circleRightHalfCos = Math.sin(Math.toRadians(10));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicircleRightTranslationX = ObjectAnimator.ofFloat(circleRight, "translationX", posLeft, posLeft + (float) ((double) elevatePointLeft * circleRightHalfCos));
        double circleRightHalfSin = Math.cos(Math.toRadians(10));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicircleRightTranslationY = ObjectAnimator.ofFloat(circleRight, "translationY", posTop, posTop - (float) ((double) elevatePointTop * circleRightHalfSin));
        EmojicircleRightTranslationX.setDuration(duration);
        EmojicircleRightTranslationY.setDuration(duration);
        EmojicircleRightTranslationY.setTarget(circleRight);
        EmojicircleRightTranslationY.setTarget(circleRight);

        // The cross on the right moves 80 degrees off vertical, about +98.5 and -17.4px, so it
        // goes nearly sideways.
        double crossRightHalfCos = Math.sin(Math.toRadians(80));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicrossRightTranslationX = ObjectAnimator.ofFloat(crossRight, "translationX", posLeft, posLeft + (float) ((double) elevatePointLeft * crossRightHalfCos));
        double crossRightHalfSin = Math.cos(Math.toRadians(80));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicrossRightTranslationY = ObjectAnimator.ofFloat(crossRight, "translationY", posTop, posTop - (float) ((double) elevatePointTop * crossRightHalfSin));
        EmojicrossRightTranslationX.setDuration(duration);
        EmojicrossRightTranslationY.setDuration(duration);
        EmojicrossRightTranslationX.setTarget(crossRight);
        EmojicrossRightTranslationY.setTarget(crossRight);

        // The left-side icons use the same three angles with the x shift negated, so they mirror
        // the right side.
        double boxLeftHalfSin = Math.sin(Math.toRadians(45));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojiboxLeftTranslationX = ObjectAnimator.ofFloat(boxLeft, "translationX", posLeftSide, posLeftSide - (float) ((double) elevatePointLeft * boxLeftHalfSin));
        double boxLeftHalfCos = Math.cos(Math.toRadians(45));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojiboxLeftTranslationY = ObjectAnimator.ofFloat(boxLeft, "translationY", posTop, posTop - (float) ((double) elevatePointTop * boxLeftHalfCos));
        EmojiboxLeftTranslationX.setDuration(duration);
        EmojiboxLeftTranslationY.setDuration(duration);
        EmojiboxLeftTranslationX.setTarget(boxLeft);
        EmojiboxLeftTranslationY.setTarget(boxLeft);

        double circleLeftHalfSin = Math.sin(Math.toRadians(10));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicircleLeftTranslationX = ObjectAnimator.ofFloat(circleLeft, "translationX", posLeftSide, posLeftSide - (float) ((double) elevatePointLeft * circleLeftHalfSin));
        double circleLeftHalfCos = Math.cos(Math.toRadians(10));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicircleLeftTranslationY = ObjectAnimator.ofFloat(circleLeft, "translationY", posTop, posTop - (float) ((double) elevatePointTop * circleLeftHalfCos));
        EmojicircleLeftTranslationX.setDuration(duration);
        EmojicircleLeftTranslationY.setDuration(duration);
        EmojicircleLeftTranslationX.setTarget(circleLeft);
        EmojicircleLeftTranslationY.setTarget(circleLeft);

        double crossLeftHalfSin = Math.sin(Math.toRadians(80));

        //noinspection SuspiciousNameCombination
        ObjectAnimator EmojicrossLeftTranslationX = ObjectAnimator.ofFloat(crossLeft, "translationX", posLeftSide, posLeftSide - (float) ((double) elevatePointLeft * crossLeftHalfSin));
        double crossLeftHalfCos = Math.cos(Math.toRadians(80));
        ObjectAnimator EmojicrossLeftTranslationY = ObjectAnimator.ofFloat(crossLeft, "translationY", posTop, posTop - (float) ((double) elevatePointTop * crossLeftHalfCos));
        EmojicrossLeftTranslationX.setDuration(duration);
        EmojicrossLeftTranslationY.setDuration(duration);
        EmojicrossLeftTranslationX.setTarget(crossLeft);
        EmojicrossLeftTranslationY.setTarget(crossLeft);

        ObjectAnimator[] emojiAlphaAnim = new ObjectAnimator[emojies.length];


        // Each icon fades in and out over duration + 500ms, 1500ms with the effect. Starting at
        // alpha 0 keeps it hidden through the set's start delay.
        for (int i = 0, emojiesLength = emojies.length; i < emojiesLength; i++) {
            emojiAlphaAnim[i] = ObjectAnimator.ofFloat(emojies[i], "alpha", 0, 1, 0);
            emojiAlphaAnim[i].setDuration(duration + 500);
            emojiAlphaAnim[i].setTarget(emojies[i]);
            emojies[i].setAlpha(0);
        }

        // The light circle is 30dp larger than the marker on every side and offset by the same
        // amount, so both share a centre. With w = 200 and 60px of padding, it is 320px square at
        // X - 60.
        AppCompatImageView lightCircle = new AppCompatImageView(getContext());

        float padSize = Util.convertDpToPixel(30, getContext());

        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.width = (int) (originalWidth + (padSize * 2));
        layoutParams1.height = (int) (originalHeight + (padSize * 2));
        lightCircle.setLayoutParams(layoutParams1);

        lightCircle.setX(X - padSize);
        lightCircle.setY(Y - padSize);

        addView(lightCircle);
        lightCircle.setAlpha(0);
        lightCircle.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.filled_circle_white_light));

        // It scales from 0 to 1.5 while its alpha falls from 0.5 to 0, and the fade starts 100ms
        // after the scale.
        ObjectAnimator lightCircleAlphaAnim = ObjectAnimator.ofFloat(lightCircle, "scaleX", 0, 1.5f);
        lightCircleAlphaAnim.setDuration(duration);
        lightCircleAlphaAnim.setTarget(lightCircle);

        ObjectAnimator lightCircleAlphaAnim2 = ObjectAnimator.ofFloat(lightCircle, "scaleY", 0, 1.5f);
        lightCircleAlphaAnim2.setDuration(duration);
        lightCircleAlphaAnim2.setTarget(lightCircle);

        ObjectAnimator lightCircleAlphaAnim3 = ObjectAnimator.ofFloat(lightCircle, "alpha", .5f, 0);
        lightCircleAlphaAnim3.setStartDelay(100);
        lightCircleAlphaAnim3.setDuration(duration);
        lightCircleAlphaAnim3.setTarget(lightCircle);

        // With the effect, all 22 animators start together: 12 translations, 6 icon fades, 3 light
        // circle animators and the marker fade. Without it, only the marker fade plays.
        if (isBgAnimationNeeded) {
            animatorSet.play(EmojiboxRightTranslationX).with(EmojiboxRightTranslationY).with(EmojicircleRightTranslationX).with(EmojicircleRightTranslationY)
                    .with(EmojicrossRightTranslationX).with(EmojicrossRightTranslationY).with(EmojiboxLeftTranslationX).with(EmojiboxLeftTranslationY)
                    .with(EmojicircleLeftTranslationX).with(EmojicircleLeftTranslationY).with(EmojicrossLeftTranslationX).with(EmojicrossLeftTranslationY)
                    .with(emojiAlphaAnim[0]).with(emojiAlphaAnim[1]).with(emojiAlphaAnim[2]).with(emojiAlphaAnim[3]).with(emojiAlphaAnim[4]).with(emojiAlphaAnim[5])
                    .with(lightCircleAlphaAnim).with(lightCircleAlphaAnim2).with(lightCircleAlphaAnim3).with(iconAlphaAnim);
        } else {
            animatorSet.play(iconAlphaAnim);
        }

        animatorSet.start();
    }

    /**
     * Read by the label's click handler when this view is not enabled.
     */
    public void setWeakActivity(WeakReference<SingleImageActivity> weakActivity) {
        this.weakActivity = weakActivity;
    }

    public void setWeakView(WeakReference<BottomShareView> weakView) {
        this.weakView = weakView;
    }

    /**
     * Must be set before setFace to decide whether the tooltip and animation are shown.
     */
    public void setBmViewState(int bmViewState) {
        this.bmViewState = bmViewState;
    }

    public void setBmViewStateDirection(int bmViewStateDirection) {
        this.bmViewStateDirection = bmViewStateDirection;
    }

    /**
     * Subclasses may return another layout, but it must contain R.id.circle, because init looks
     * that id up and uses it at once.
     */
    protected int getLayout() {
        return R.layout.view_face_tag;
    }
}
