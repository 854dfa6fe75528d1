package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Lists the floating user accounts as a single choice, with the active account checked. Choosing
 * an account hands it to the host activity's listener.
 */
public class AccountSelectorDialogFragment extends DialogFragment {

    private static final String ACCOUNTS_KEY = "floatingUserAccounts";

    private FloatingUserSelectorDialogListener mListener;
    private FloatingUserAccount mSelectedAccount;

    public interface FloatingUserSelectorDialogListener {
        void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog);
    }

    public AccountSelectorDialogFragment() { }

    /**
     * A null list (the accounts could not be retrieved) shows the error message instead of a list.
     */
    public static AccountSelectorDialogFragment newInstance(ArrayList<FloatingUserAccount> floatingUserAccounts) {
        AccountSelectorDialogFragment fragment = new AccountSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ACCOUNTS_KEY, floatingUserAccounts);
        fragment.setArguments(args);
        return fragment;
    }

    public FloatingUserAccount getSelectedFloatingUserAccount() {
        return mSelectedAccount;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (FloatingUserSelectorDialogListener) context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            throw new ClassCastException(String.format("%s must implement FloatingUserSelectorDialogListener", context.toString()));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<FloatingUserAccount> accounts = getArguments() != null ? getArguments().getParcelableArrayList(ACCOUNTS_KEY) : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.switch_accounts)
                .setNegativeButton(R.string.cancel_uc, null);

        if (accounts == null || accounts.isEmpty()) {
            builder.setMessage(R.string.error_switching_account_msg);
        } else {
            String[] names = new String[accounts.size()];
            // The selected account is checked; without one, the home account.
            int checked = -1;
            for (int i = 0; i < accounts.size(); i++) {
                names[i] = accounts.get(i).getAccountName();
                if (accounts.get(i).isSelected() || (checked == -1 && accounts.get(i).isHomeAccount())) {
                    checked = i;
                }
            }

            builder.setSingleChoiceItems(names, checked, (dialog, which) -> {
                mSelectedAccount = accounts.get(which);
                dialog.dismiss();
                mListener.onFloatingUserAccountSelect(this);
            });
        }

        return builder.create();
    }
}
