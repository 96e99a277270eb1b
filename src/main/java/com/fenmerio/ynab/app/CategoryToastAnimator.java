/*
 * After a transaction is saved, stacks a toast at the bottom of the list container for each
 * non-income category whose balance changed. Each toast fades from the old balance to the new one,
 * shifting its background colour if the sign group changes, and then slides out and is removed.
 * showToasts builds three AnimatorSets that differ only in start delay. The slide-in set starts at
 * startDelay, and the balance fade is centred in the visible window. The slide-out set starts at
 * startDelay plus visibleDuration and also slides the hidden add-transaction button back in.
 * Timings and sizes are read from resources once, in the constructor.
 */
package com.fenmerio.ynab.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask.SaveResult;
import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask.SaveResult.CategoryBalanceChange;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.util.AmountFormatter;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Controls selected category balance change animations.
 */
public class CategoryToastAnimator {
    /**
     * Holds one toast's view, the balance change it shows, its text fields and its four animators.
     */
    private class ToastViews {
        CategoryBalanceChange change;
        View view;

        TextView nameText;
        TextView oldBalanceText;
        TextView newBalanceText;

        ObjectAnimator slideInAnimator;
        ObjectAnimator fadeInAnimator;
        ObjectAnimator fadeOutAnimator;
        ObjectAnimator slideOutAnimator;
    }

    private final Activity activity;
    private final Resources resources;
    private final BudgetBase backend;

    /**
     * Set by each showToasts call and read by slideOutAndRemove when its animation ends, so
     * removal uses whatever container the field holds at that moment.
     */
    private ViewGroup contentContainer;

    /**
     * The four timing fields are resource integers passed to setDuration and setStartDelay, and so
     * are taken as milliseconds.
     */
    private final int toastDuration;
    private final int balanceDuration;
    private final int visibleDuration;
    private final int startDelay;
    private final int buttonMargin;
    private final Interpolator interpolator;

    /**
     * Moves the view up from one of its own heights below its position to rest. The view is made
     * visible only when the animation starts, so it stays hidden during any set delay. showToasts
     * uses it to bring the add-transaction button back.
     */
    private ObjectAnimator slideIn(final View view) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                view.getHeight(), 0);
        animator.setDuration(toastDuration);
        animator.setInterpolator(interpolator);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        return animator;
    }

    /**
     * Starts one overlay-button height below and ends stacked above the bottom edge. Position 0
     * rests buttonMargin up, and each later position sits one height plus one margin higher. With
     * height 48 and margin 16, position 1 ends at -(64 * 1 + 16) = -80.
     */
    private ObjectAnimator slideStack(final View view, int pos) {
        final int translation = resources.getDimensionPixelSize(R.dimen.overlay_button_height);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", translation,
                -((translation + buttonMargin) * pos + buttonMargin));
        animator.setDuration(toastDuration);
        animator.setInterpolator(interpolator);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        return animator;
    }

    /**
     * The new balance text begins INVISIBLE and becomes visible as this accelerating fade starts.
     */
    private ObjectAnimator fadeIn(final View view) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(balanceDuration);
        animator.setInterpolator(new AccelerateInterpolator(2));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        return animator;
    }

    /**
     * At the end the view is set INVISIBLE, not just left at zero alpha.
     */
    private ObjectAnimator fadeOut(final View view) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        animator.setDuration(balanceDuration);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        return animator;
    }

    /**
     * Runs slideStack's path in reverse, from the same stacked offset down to one button height
     * below. At the end it removes the view from the container, so finished toasts do not pile up.
     */
    private ObjectAnimator slideOutAndRemove(final View view, int pos) {
        final int translation = resources.getDimensionPixelSize(R.dimen.overlay_button_height);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                -(buttonMargin + (translation + buttonMargin) * pos), translation);
        animator.setDuration(toastDuration);
        animator.setInterpolator(interpolator);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                contentContainer.removeView(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        return animator;
    }

    /**
     * Blends the old and new colour resources with ArgbEvaluator and pushes each value into the
     * toast's GradientDrawable. This relies on showToasts having mutated that drawable. No
     * duration is set here.
     */
    private ValueAnimator animateBackground(final ToastViews toast, int oldResId, int newResId) {
        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),
                resources.getColor(oldResId), resources.getColor(newResId));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                GradientDrawable bkgnd = (GradientDrawable) toast.view.getBackground();
                bkgnd.setColor((Integer) animator.getAnimatedValue());
            }
        });
        return animator;
    }

    /**
     * Zero counts as positive.
     */
    private int amountBackgroundRes(BigDecimal amount) {
        return amount.signum() >= 0 ? R.color.category_toast_amount_background_positive
                : R.color.category_toast_amount_background_negative;
    }

    void showToasts(final SaveResult result) {
        // The button is hidden while toasts show, and the slide-out set slides it back in.
        final View fabView = activity.findViewById(R.id.add_transaction);
        contentContainer = (ViewGroup) activity.findViewById(R.id.generic_list_container);
        ArrayList<ToastViews> viewList = new ArrayList<ToastViews>(result.details.length);
        final AnimatorSet slideInSet = new AnimatorSet();
        slideInSet.setStartDelay(startDelay);
        AnimatorSet.Builder slideInSetBuilder = null;
        final AnimatorSet slideOutSet = new AnimatorSet();
        slideOutSet.setStartDelay(startDelay + visibleDuration);
        // The slide-out builder is seeded with the button's slide-in, so each toast's slide-out
        // plays together with it.
        AnimatorSet.Builder slideOutSetBuilder = slideOutSet.play(slideIn(fabView));
        final AnimatorSet balanceSet = new AnimatorSet();
        // Centres the balance fade in the visible window. With startDelay 500, visible 3000 and
        // balance 1000, the delay is 500 + 1500 - 500 = 1500. The fade then runs from 1500 to
        // 2500, centred on 2000, halfway between the slide-in start at 500 and the slide-out start
        // at 3500.
        balanceSet.setStartDelay(startDelay + (visibleDuration / 2) - (balanceDuration / 2));
        AnimatorSet.Builder balanceSetBuilder = null;
        int visibleCount = 0;
        for (CategoryBalanceChange details : result.details) {
            // Income changes and unchanged balances get no toast. BigDecimal.equals also compares
            // scale, so 1.0 and 1.00 count as changed.
            if (!details.isIncome && !details.oldBalance.equals(details.newBalance)) {
                ToastViews toast = new ToastViews();
                toast.change = details;
                // Inflated against the container for its layout params but not attached yet,
                // because it is added below with adjusted params.
                toast.view = activity.getLayoutInflater().inflate(
                        R.layout.category_balance_toast, contentContainer, false);
                int bkgndResId = amountBackgroundRes(details.oldBalance);
                int finalBkgndResId = amountBackgroundRes(details.newBalance);
                // Mutated first: toasts inflated from one resource share its drawable state.
                GradientDrawable bkgnd = (GradientDrawable) toast.view.getBackground().mutate();
                bkgnd.setColor(resources.getColor(bkgndResId));
                ValueAnimator bkgndAnimator = null;
                // A background animator is built only when the sign group changes, for example
                // from 20 to -5. Otherwise the starting colour stays.
                if (bkgndResId != finalBkgndResId) {
                    bkgndAnimator = animateBackground(toast, bkgndResId, finalBkgndResId);
                }
                toast.nameText = (TextView) toast.view.findViewById(R.id.name);
                // The trailing colon is left off when the name contains right-to-left text.
                toast.nameText.setText(details.categoryName +
                        (TextUtils2.containsRtl(details.categoryName) ? "" : ":"));
                toast.oldBalanceText = (TextView) toast.view.findViewById(R.id.old_balance);
                toast.oldBalanceText.setText(AmountFormatter.formatAmount(details.oldBalance, backend));
                toast.newBalanceText = (TextView) toast.view.findViewById(R.id.new_balance);
                toast.newBalanceText.setText(AmountFormatter.formatAmount(details.newBalance, backend));
                toast.newBalanceText.setVisibility(View.INVISIBLE);
                // visibleCount is the stack position, so kept toasts stack upward in the order of
                // result.details.
                toast.slideInAnimator = slideStack(toast.view, visibleCount);
                toast.fadeInAnimator = fadeIn(toast.newBalanceText);
                toast.fadeOutAnimator = fadeOut(toast.oldBalanceText);
                toast.slideOutAnimator = slideOutAndRemove(toast.view, visibleCount);
                // Copies the inflated params and anchors the toast at the bottom centre. The stack
                // offsets are measured from there.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        toast.view.getLayoutParams());
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Stays invisible until its slide-in starts.
                toast.view.setVisibility(View.INVISIBLE);
                viewList.add(toast);
                contentContainer.addView(toast.view, params);
                // The first toast opens each builder with play, and later ones join with with, so
                // all animators in a set start together.
                if (slideInSetBuilder == null) {
                    slideInSetBuilder = slideInSet.play(toast.slideInAnimator);
                } else {
                    slideInSetBuilder.with(toast.slideInAnimator);
                }
                if (balanceSetBuilder == null) {
                    balanceSetBuilder = balanceSet.play(toast.fadeInAnimator);
                } else {
                    balanceSetBuilder.with(toast.fadeInAnimator);
                }
                balanceSetBuilder.with(toast.fadeOutAnimator);
                if (bkgndAnimator != null) {
                    balanceSetBuilder.with(bkgndAnimator);
                }
                slideOutSetBuilder.with(toast.slideOutAnimator);
                visibleCount += 1;
            }
        }
        // When no toast was kept, the button stays visible and none of the sets is started.
        if (visibleCount > 0) {
            fabView.setVisibility(View.GONE);
            // All three sets are started together from a posted runnable, and their start delays
            // alone create the staggering.
            contentContainer.post(new Runnable() {
                @Override
                public void run() {
                    slideInSet.start();
                    balanceSet.start();
                    slideOutSet.start();
                }
            });
        }
    }

    /**
     * Reads every timing and size once. All slide animators share the single overshoot
     * interpolator.
     */
    public CategoryToastAnimator(Activity activity, BudgetBase backend) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.backend = backend;
        this.toastDuration = resources.getInteger(R.integer.category_toast_anim_duration);
        this.balanceDuration = resources.getInteger(R.integer.category_balance_anim_duration);
        this.visibleDuration = resources.getInteger(R.integer.category_toast_visible_duration);
        this.startDelay = resources.getInteger(R.integer.category_toast_anim_start_delay);
        // The margin dimension is truncated to whole pixels.
        this.buttonMargin = (int) resources.getDimension(R.dimen.overlay_button_margin);
        this.interpolator = new OvershootInterpolator(2);
    }
}
