/*
 * Drives the relationship controls of a profile screen for one Contact. It looks up the buttons
 * and containers in the fragment's view, shows the set that matches the contact's friendship and
 * follow state, and turns each click into an API call. Every action follows the same path: it
 * disables the clicked view and enqueues the request with a RequestCallback. On success a Runnable
 * updates the contact, the UserIndex singleton and the ChangeState flags, then bindContact redraws
 * the controls. Every action reads the contact field, which stays null until bindContact runs.
 */
package app.delegate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Profile;
import com.weldavia.client.services.ApiServices;

import api.ApiCallback;
import app.index.UserIndex;
import app.ui.ViewUtils;
import app.audio.ChangeState;
import app.log.Log2;

public class ProfileDelegate {
    private static String tag = "DelegateProfile";

    private Fragment fragment;
    private ProfileActionListener listener;

    private ViewGroup circleContainer;
    private View friendshipContainer;
    private View pendingContainer;

    private Button connectButton;
    private Button waitingButton;
    private Button connectedButton;

    private Button followButton;
    private Button followingButton;

    private TextView userText;
    private Button acceptButton;
    private Button refuseButton;

    /**
     * Contact currently shown. bindContact replaces it, and after a friendship request it is
     * replaced by the instance UserIndex returns.
     */
    private Contact contact;

    /**
     * The fragment's view must already exist, because every control is looked up through
     * fragment.getView() and a null view fails at the first findViewById.
     */
    public ProfileDelegate(Fragment fragment, ProfileActionListener listener) {
        this.fragment = fragment;
        this.listener = listener;

        View view = fragment.getView();

        circleContainer = view.findViewById(R.id.container_circle);
        friendshipContainer = view.findViewById(R.id.container_friendship);
        pendingContainer = view.findViewById(R.id.container_friendship_pending);
        connectButton = (Button) view.findViewById(R.id.button_connect);
        waitingButton = (Button) view.findViewById(R.id.button_waiting);
        connectedButton = (Button) view.findViewById(R.id.button_connected);
        followButton = (Button) view.findViewById(R.id.button_follow);
        followingButton = (Button) view.findViewById(R.id.button_following);
        userText = (TextView) view.findViewById(R.id.text_user);
        acceptButton = (Button) view.findViewById(R.id.button_friendship_accept);
        refuseButton = (Button) view.findViewById(R.id.button_friendship_refuse);

        // Clicks on the connected button are only forwarded to the listener; ending the friendship
        // is the separate public endFriendship2.
        connectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConnectedClick();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askFriendship2(view);
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFollowing2(view);
            }
        });

        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endFollowing2(view);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptFriendship2(view);
            }
        });

        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refuseFriendship2(view);
            }
        });

        // Both containers stay hidden until bindContact picks which one to show.
        friendshipContainer.setVisibility(View.GONE);
        pendingContainer.setVisibility(View.GONE);
    }

    /**
     * Chooses the visible controls from the contact's flags, and a pending request takes priority.
     * When a request is pending, it shows the waiting button and the accept/refuse container with
     * a prompt naming the contact, and leaves the follow buttons alone. Otherwise exactly one of
     * connect, waiting (blocked) or connected is shown, plus follow or following depending on
     * isLeader. For example, a contact with isFriend true and isLeader false gets connected and
     * follow.
     */
    public void bindContact(Contact contact) {
        this.contact = contact;

        Log2.debug(tag, "F=" + contact.isFriend() + " FP=" + contact.isFriendshipPending() + " FR=" + contact.isFriendshipBlocked() + " L=" + contact.isLeader());

        if (contact.isFriendshipPending()) {
            userText.setText(userText.getResources().getString(R.string.profile_text_pending_friendship, contact.getName()));

            connectButton.setVisibility(View.GONE);
            waitingButton.setVisibility(View.VISIBLE);
            connectedButton.setVisibility(View.GONE);

            pendingContainer.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden container's space in the layout.
            friendshipContainer.setVisibility(View.INVISIBLE);
        } else {
            if (contact.isFriend()) {
                connectButton.setVisibility(View.GONE);
                waitingButton.setVisibility(View.GONE);
                connectedButton.setVisibility(View.VISIBLE);
            } else if (contact.isFriendshipBlocked()) {
                // userText is set only here and in the pending branch, so a friend or an unrelated
                // contact keeps whatever text the view already had.
                userText.setText(contact.getName());

                connectButton.setVisibility(View.GONE);
                waitingButton.setVisibility(View.VISIBLE);
                connectedButton.setVisibility(View.GONE);
            } else {
                connectButton.setVisibility(View.VISIBLE);
                waitingButton.setVisibility(View.GONE);
                connectedButton.setVisibility(View.GONE);
            }

            // When isLeader is true the following button is shown, and its click runs
            // endFollowing2; otherwise the follow button starts following.
            if (contact.isLeader()) {
                followButton.setVisibility(View.GONE);
                followingButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                followingButton.setVisibility(View.GONE);
            }

            pendingContainer.setVisibility(View.INVISIBLE);
            friendshipContainer.setVisibility(View.VISIBLE);
            friendshipContainer.requestLayout();
        }
    }

    /**
     * Public entry for ending a friendship; it disables and later re-enables connectedButton. On
     * success the relation becomes NONE, and the contact stays in UserIndex only while isConnected
     * still reports true; otherwise it is removed by id. Both the friends and contacts change
     * flags are raised.
     */
    public void endFriendship2() {
        View view = connectedButton;
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setFriendship(Profile.Relations.NONE, true);

                if (contact.isConnected()) {
                    UserIndex.getInstance().addContact(contact);
                } else {
                    UserIndex.getInstance().removeById(userId);
                }

                ChangeState.friendsChanged = true;
                ChangeState.contactsChanged = true;

                ViewUtils.showMessage(view, R.string.text_friendship_terminated, true);
            }
        };
        ApiServices.getApiService().endFriendship(userId).enqueue(new RequestCallback(connectedButton, pre));
    }

    /**
     * Sends a friendship request. The success action marks the relation PENDING and stores the
     * contact in UserIndex. It then reassigns contact to whatever findById returns, so the
     * following bindContact and later actions work on the index's instance.
     */
    private void askFriendship2(final View view) {
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setFriendship(Profile.Relations.PENDING, false);

                UserIndex.getInstance().addContact(contact);

                contact = (Contact) UserIndex.getInstance().findById(contact.getUid());

                ViewUtils.showMessage(view, R.string.text_friendship_request_sent, true);
            }
        };
        ApiServices.getApiService().askFriendship(userId).enqueue(new RequestCallback(view, pre));
    }

    /**
     * Accepting makes the relation ACTIVE, stores the contact in UserIndex, raises both the
     * friends and contacts change flags and shows a message naming the contact.
     */
    private void acceptFriendship2(final View view) {
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setFriendship(Profile.Relations.ACTIVE, true);

                UserIndex.getInstance().addContact(contact);

                ChangeState.friendsChanged = true;
                ChangeState.contactsChanged = true;

                ViewUtils.showMessage(view, view.getContext().getString(R.string.text_friendship_accepted, contact.getName()), true);
            }
        };
        ApiServices.getApiService().acceptFriendship(userId).enqueue(new RequestCallback(view, pre));
    }

    /**
     * Refusing sets the relation to NONE without a message or ChangeState flag. A contact for
     * which isConnected is false is removed from UserIndex by id, and then the contact is added
     * with its updated state.
     */
    private void refuseFriendship2(final View view) {
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setFriendship(Profile.Relations.NONE, false);

                if (!contact.isConnected()) {
                    UserIndex.getInstance().removeById(userId);
                }

                UserIndex.getInstance().addContact(contact);
            }
        };
        ApiServices.getApiService().refuseFriendship(userId).enqueue(new RequestCallback(view, pre));
    }

    /**
     * Following sets the leader relation to ACTIVE, stores the contact and raises followingChanged
     * before showing a message naming the user.
     */
    private void startFollowing2(final View view) {
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setLeader(Profile.Relations.ACTIVE);

                UserIndex.getInstance().addContact(contact);

                ChangeState.followingChanged = true;

                ViewUtils.showMessage(view, view.getContext().getString(R.string.text_you_follow_user, contact.getName()), true);
            }
        };
        ApiServices.getApiService().startFollowing(userId).enqueue(new RequestCallback(view, pre));
    }

    /**
     * Unfollowing sets the leader relation to NONE; like endFriendship2, it keeps the contact in
     * UserIndex only while isConnected is true.
     */
    private void endFollowing2(final View view) {
        view.setEnabled(false);
        final String userId = contact.getUid();
        Runnable pre = new Runnable() {
            @Override
            public void run() {
                contact.setLeader(Profile.Relations.NONE);

                if (contact.isConnected()) {
                    UserIndex.getInstance().addContact(contact);
                } else {
                    UserIndex.getInstance().removeById(userId);
                }

                ChangeState.followingChanged = true;

                ViewUtils.showMessage(view, view.getContext().getString(R.string.text_you_not_follow_user, contact.getName()), true);
            }
        };
        ApiServices.getApiService().endFollowing(userId).enqueue(new RequestCallback(view, pre));
    }

    // Runs the action on success and re-enables the triggering view while the fragment is still added
    private class RequestCallback extends ApiCallback {
        /**
         * View that was disabled when the request started; it is re-enabled on either outcome
         * while the fragment is added.
         */
        private final View view;
        /**
         * State update to apply on success, before bindContact redraws.
         */
        private final Runnable action;

        @Override
        public void onSuccess(String message) {
            // The action runs even when the fragment is no longer added, so the contact, UserIndex
            // and ChangeState updates still happen; only the view work below is skipped.
            action.run();

            if (fragment.isAdded()) {
                if (view != null) {
                    view.setEnabled(true);
                }

                // Redraws from the contact field, which the action may have just replaced, as
                // askFriendship2 does.
                bindContact(contact);
            }
        }

        @Override
        public void onError(String error) {
            // On failure the contact and the index are left unchanged. The view is re-enabled and
            // the error text is shown through message_error_occurred.
            if (fragment.isAdded()) {
                if (view != null) {
                    view.setEnabled(true);
                }

                ViewUtils.showMessage(view, view.getContext().getString(R.string.message_error_occurred, error), false);
            }
        }

        private RequestCallback(View view, Runnable action) {
            super();
            this.view = view;
            this.action = action;
        }
    }

    /**
     * Lets the host react to a click on the connected button.
     */
    public interface ProfileActionListener {
        void onConnectedClick();
    }
}
