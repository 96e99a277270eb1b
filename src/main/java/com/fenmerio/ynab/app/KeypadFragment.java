package com.fenmerio.ynab.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.StyleableAttributes.KeypadFragmentStyleable;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.FragmentHelper;

/**
 * A digit keypad. Each key offers the edited value to the KeypadListener (the parent fragment,
 * else the activity), which may reject it. The submit button comes from the submitButtonLayout
 * argument; maxLength, when above 0, caps the value's length.
 */
public class KeypadFragment extends Fragment {

    public interface KeypadListener {
        /**
         * @return false to reject the value, which leaves the keypad's value unchanged
         */
        boolean acceptValue(String value);

        void onSubmit();
    }

    private KeypadListener listener;
    private String value = "";

    public static KeypadFragment newInstance(String initialValue, int submitButtonLayoutRes) {
        KeypadFragment f = new KeypadFragment();
        Bundle args = new Bundle();
        args.putString("value", initialValue);
        args.putInt("submitButtonLayout", submitButtonLayoutRes);
        f.setArguments(args);
        return f;
    }

    private final View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = (String) v.getTag();
            offer(key.equals("del") ? value.substring(0, Math.max(0, value.length() - 1)) : value + key);
        }
    };

    private void offer(String newValue) {
        int maxLength = getArguments().getInt("maxLength");
        if ((maxLength <= 0 || newValue.length() <= maxLength) && listener.acceptValue(newValue)) {
            value = newValue;
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, KeypadFragmentStyleable.KeypadFragmentArguments);
        Bundle args = new Bundle();
        args.putInt("submitButtonLayout",
                a.getResourceId(KeypadFragmentStyleable.KeypadFragmentArguments_submitButtonLayout, 0));
        args.putInt("maxLength", a.getInt(KeypadFragmentStyleable.KeypadFragmentArguments_maxLength, 0));
        a.recycle();
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initialValue = getArguments().getString("value");
        value = savedInstanceState != null ? savedInstanceState.getString("value")
                : initialValue != null ? initialValue : "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = FragmentHelper.findHandler(this, KeypadListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_keypad, container, false);
        bindKeys(root);
        int submitLayout = getArguments().getInt("submitButtonLayout");
        if (submitLayout != 0) {
            ViewGroup submitContainer = (ViewGroup) root.findViewById(R.id.keypad_submit_container);
            View submit = inflater.inflate(submitLayout, submitContainer, false);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSubmit();
                }
            });
            submitContainer.addView(submit);
        }
        return root;
    }

    /**
     * Keys are the views tagged with a digit or "del".
     */
    private void bindKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindKeys((ViewGroup) child);
            } else if (child.getTag() != null) {
                child.setOnClickListener(keyListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("value", value);
    }

    /**
     * Replaces the value without telling the listener.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void clearValue() {
        setValue("");
    }

    /**
     * Offers the current value to the listener again.
     */
    public void notifyListener() {
        listener.acceptValue(value);
    }
}
