/*
 * Binds the views of one inflated layout to typed fields. These are a root FrameLayout, four
 * parallel groups (first through fourth) each with a group, icon, title and value view, three text
 * lines, and a few other containers. inflate builds the layout from its resource and passes the
 * layout root to bind. bind looks up every required child by ID and either constructs the binding
 * or throws, naming the first view it could not find. Each public method first checks the static
 * m__m field. When that field is set and reports a redirect for the method's index, the call goes
 * to its invocationDispatch and that result is returned instead.
 */
package com.landaren.combo.widget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.landaren.combo.widget.R;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

public final class ComboWidgetHkrpgLayoutRightBinding implements ViewBinding {
    /**
     * Every method below checks this before its own logic, and null means nothing is redirected.
     * The indices used are 0 for getRoot, 1 for inflate(inflater), 2 for inflate with a parent and
     * 3 for bind.
     */
    public static RuntimeDirector m__m;

    /**
     * The view passed to bind, cast to FrameLayout. getRoot returns it when not redirected.
     */
    public final FrameLayout rootView;

    /**
     * This and every field below come straight from a lookup in bind and are never null, because
     * bind throws before constructing if any lookup fails.
     */
    public final LinearLayout actLayout;

    public final RelativeLayout firstGroup;

    public final ImageView firstIcon;

    public final LinearLayout firstTitle;

    public final FrameLayout firstValue;

    public final RelativeLayout fourthGroup;

    public final ImageView fourthIcon;

    public final LinearLayout fourthTitle;

    public final FrameLayout fourthValue;

    public final TextView line1;

    public final TextView line2;

    public final TextView line3;

    public final LinearLayout noMoreActError;

    public final TextView noMoreActivity;

    public final RelativeLayout secondGroup;

    public final ImageView secondIcon;

    public final LinearLayout secondTitle;

    public final FrameLayout secondValue;

    public final RelativeLayout thirdGroup;

    public final ImageView thirdIcon;

    public final LinearLayout thirdTitle;

    public final FrameLayout thirdValue;

    /**
     * Private, so instances come only from bind, which ensures every argument was found. Arguments
     * arrive in the same order as the lookups in bind.
     */
    private ComboWidgetHkrpgLayoutRightBinding(FrameLayout rootView, LinearLayout actLayout,
                                               RelativeLayout firstGroup, ImageView firstIcon,
                                               LinearLayout firstTitle, FrameLayout firstValue,
                                               RelativeLayout fourthGroup, ImageView fourthIcon,
                                               LinearLayout fourthTitle, FrameLayout fourthValue,
                                               TextView line1, TextView line2, TextView line3,
                                               LinearLayout noMoreActError, TextView noMoreActivity,
                                               RelativeLayout secondGroup, ImageView secondIcon,
                                               LinearLayout secondTitle, FrameLayout secondValue,
                                               RelativeLayout thirdGroup, ImageView thirdIcon,
                                               LinearLayout thirdTitle, FrameLayout thirdValue) {
        this.rootView = rootView;
        this.actLayout = actLayout;
        this.firstGroup = firstGroup;
        this.firstIcon = firstIcon;
        this.firstTitle = firstTitle;
        this.firstValue = firstValue;
        this.fourthGroup = fourthGroup;
        this.fourthIcon = fourthIcon;
        this.fourthTitle = fourthTitle;
        this.fourthValue = fourthValue;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.noMoreActError = noMoreActError;
        this.noMoreActivity = noMoreActivity;
        this.secondGroup = secondGroup;
        this.secondIcon = secondIcon;
        this.secondTitle = secondTitle;
        this.secondValue = secondValue;
        this.thirdGroup = thirdGroup;
        this.thirdIcon = thirdIcon;
        this.thirdTitle = thirdTitle;
        this.thirdValue = thirdValue;
    }

    @Override
    public FrameLayout getRoot() {
        // Reads the static field once into a local so the null check and the dispatch use the same
        // object, even if the field is reassigned in between.
        RuntimeDirector director = m__m;
        if (director != null && director.isRedirect(0)) {
            // Only the receiver is passed, with an empty argument array, and the redirected result
            // is cast back to FrameLayout.
            return (FrameLayout) director.invocationDispatch(0, this, ArrayHelper.EMPTY);
        }
        return rootView;
    }

    public static ComboWidgetHkrpgLayoutRightBinding inflate(LayoutInflater inflater) {
        RuntimeDirector director = m__m;
        if (director != null && director.isRedirect(1)) {
            // This is a static method, so the receiver passed is null and the inflater is the only
            // argument.
            return (ComboWidgetHkrpgLayoutRightBinding) director.invocationDispatch(1, null, inflater);
        }
        // Same as inflating with no parent. The layout root gets no layout params from a parent
        // and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, because addView is called on it
     * directly.
     */
    public static ComboWidgetHkrpgLayoutRightBinding inflate(LayoutInflater inflater,
                                                             ViewGroup parent, boolean attachToParent) {
        RuntimeDirector director = m__m;
        if (director != null && director.isRedirect(2)) {
            return (ComboWidgetHkrpgLayoutRightBinding) director.invocationDispatch(2, null, inflater,
                    parent, attachToParent);
        }
        // Always inflates with attach set to false and attaches by hand. LayoutInflater returns
        // the parent instead of the layout root when asked to attach, and bind needs the layout
        // root. The parent still supplies layout params here.
        View root = inflater.inflate(R.layout.combo_widget_hkrpg_layout_right, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the layout's FrameLayout root. A root of another type passes all lookups
     * and then fails the cast at construction with a ClassCastException.
     */
    public static ComboWidgetHkrpgLayoutRightBinding bind(View rootView) {
        RuntimeDirector director = m__m;
        if (director != null && director.isRedirect(3)) {
            return (ComboWidgetHkrpgLayoutRightBinding) director.invocationDispatch(3, null, rootView);
        }
        // Holds the ID of the lookup in progress. It is assigned before each lookup so that, after
        // a break, it still names the view that was not found.
        int id;
        // A labeled block: any null lookup breaks out to the error path below and skips the
        // constructor. Reaching the return means all 22 children were found.
        missingId:
        {
            id = R.id.actLayout;
            // findChildViewById returns null when no view with this ID is found under rootView. A
            // null result is the only failure checked.
            LinearLayout actLayout = ViewBindings.findChildViewById(rootView, id);
            if (actLayout == null) {
                break missingId;
            }

            id = R.id.first_group;
            RelativeLayout firstGroup = ViewBindings.findChildViewById(rootView, id);
            if (firstGroup == null) {
                break missingId;
            }

            id = R.id.first_icon;
            // For example, if first_icon is absent, actLayout and first_group are found, id is set
            // to R.id.first_icon, and this lookup returns null. The break then leaves id holding
            // that ID, and the later lookups are never attempted.
            ImageView firstIcon = ViewBindings.findChildViewById(rootView, id);
            if (firstIcon == null) {
                break missingId;
            }

            id = R.id.first_title;
            LinearLayout firstTitle = ViewBindings.findChildViewById(rootView, id);
            if (firstTitle == null) {
                break missingId;
            }

            id = R.id.first_value;
            FrameLayout firstValue = ViewBindings.findChildViewById(rootView, id);
            if (firstValue == null) {
                break missingId;
            }

            id = R.id.fourth_group;
            RelativeLayout fourthGroup = ViewBindings.findChildViewById(rootView, id);
            if (fourthGroup == null) {
                break missingId;
            }

            id = R.id.fourth_icon;
            ImageView fourthIcon = ViewBindings.findChildViewById(rootView, id);
            if (fourthIcon == null) {
                break missingId;
            }

            id = R.id.fourth_title;
            LinearLayout fourthTitle = ViewBindings.findChildViewById(rootView, id);
            if (fourthTitle == null) {
                break missingId;
            }

            id = R.id.fourth_value;
            FrameLayout fourthValue = ViewBindings.findChildViewById(rootView, id);
            if (fourthValue == null) {
                break missingId;
            }

            id = R.id.line1;
            TextView line1 = ViewBindings.findChildViewById(rootView, id);
            if (line1 == null) {
                break missingId;
            }

            id = R.id.line2;
            TextView line2 = ViewBindings.findChildViewById(rootView, id);
            if (line2 == null) {
                break missingId;
            }

            id = R.id.line3;
            TextView line3 = ViewBindings.findChildViewById(rootView, id);
            if (line3 == null) {
                break missingId;
            }

            id = R.id.noMoreActError;
            LinearLayout noMoreActError = ViewBindings.findChildViewById(rootView, id);
            if (noMoreActError == null) {
                break missingId;
            }

            id = R.id.noMoreActivity;
            TextView noMoreActivity = ViewBindings.findChildViewById(rootView, id);
            if (noMoreActivity == null) {
                break missingId;
            }

            id = R.id.second_group;
            RelativeLayout secondGroup = ViewBindings.findChildViewById(rootView, id);
            if (secondGroup == null) {
                break missingId;
            }

            id = R.id.second_icon;
            ImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
            if (secondIcon == null) {
                break missingId;
            }

            id = R.id.second_title;
            LinearLayout secondTitle = ViewBindings.findChildViewById(rootView, id);
            if (secondTitle == null) {
                break missingId;
            }

            id = R.id.second_value;
            FrameLayout secondValue = ViewBindings.findChildViewById(rootView, id);
            if (secondValue == null) {
                break missingId;
            }

            id = R.id.third_group;
            RelativeLayout thirdGroup = ViewBindings.findChildViewById(rootView, id);
            if (thirdGroup == null) {
                break missingId;
            }

            id = R.id.third_icon;
            ImageView thirdIcon = ViewBindings.findChildViewById(rootView, id);
            if (thirdIcon == null) {
                break missingId;
            }

            id = R.id.third_title;
            LinearLayout thirdTitle = ViewBindings.findChildViewById(rootView, id);
            if (thirdTitle == null) {
                break missingId;
            }

            id = R.id.third_value;
            FrameLayout thirdValue = ViewBindings.findChildViewById(rootView, id);
            if (thirdValue == null) {
                break missingId;
            }

            // Reached only when every lookup above succeeded. rootView is cast only here, after
            // the lookups.
            return new ComboWidgetHkrpgLayoutRightBinding((FrameLayout) rootView, actLayout,
                    firstGroup, firstIcon, firstTitle, firstValue, fourthGroup, fourthIcon,
                    fourthTitle, fourthValue, line1, line2, line3, noMoreActError, noMoreActivity,
                    secondGroup, secondIcon, secondTitle, secondValue, thirdGroup, thirdIcon,
                    thirdTitle, thirdValue);
        }
        // id still holds the ID whose lookup failed. getResourceName turns it into its
        // package:type/entry form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing view is reported, since the lookups stop at the first null. The
        // failure surfaces as a NullPointerException carrying that resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
