/*
 * Binds the activity_main layout to typed view fields so callers can reach each view without
 * repeated lookups. Both inflate methods build the view tree from the layout and pass its root to
 * bind. bind looks up each required child by id in a fixed order and builds the binding only when
 * every lookup succeeds. The root itself must be a FrameLayout; it is cast and exposed both as
 * rootContainer and through getRoot. A missing view stops binding with a NullPointerException that
 * names the first absent id.
 */
package com.welviren.signosdsplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.welviren.signosdsplayer.R;

/**
 * Instances are created only through bind, so every public field holds a view found under the same
 * root and none of them is null.
 */
public final class ActivityMainBinding implements ViewBinding {

   @NonNull
   public final TextView debugText;
   @NonNull
   public final FrameLayout fullContainer;
   @NonNull
   public final ImageView fullImage;
   @NonNull
   public final PlayerView fullPlayer;
   @NonNull
   public final TextView loadingOverlay;
   @NonNull
   public final ImageView pane1Image;
   @NonNull
   public final PlayerView pane1Player;
   @NonNull
   public final ImageView pane2Image;
   @NonNull
   public final PlayerView pane2Player;
   @NonNull
   public final FrameLayout qrCard;
   @NonNull
   public final ImageView qrCodeImage;
   @NonNull
   public final TextView qrFooterText;
   @NonNull
   public final ImageView qrFrameImage;
   @NonNull
   public final LinearLayout qrLayout;
   @NonNull
   public final TextView qrMessageText;
   @NonNull
   public final FrameLayout rootContainer;
   @NonNull
   public final TextView screenNumberText;
   @NonNull
   public final ImageView signosLogo;
   @NonNull
   public final LinearLayout splitContainer;
   /**
    * Set to the same object as rootContainer in bind; getRoot returns this field.
    */
   @NonNull
   private final FrameLayout rootView;

   /**
    * Private constructor that only stores the views; callers must go through inflate or bind,
    * which perform the lookups.
    */
   private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView debugText,
         @NonNull FrameLayout fullContainer, @NonNull ImageView fullImage,
         @NonNull PlayerView fullPlayer, @NonNull TextView loadingOverlay,
         @NonNull ImageView pane1Image, @NonNull PlayerView pane1Player,
         @NonNull ImageView pane2Image, @NonNull PlayerView pane2Player,
         @NonNull FrameLayout qrCard, @NonNull ImageView qrCodeImage,
         @NonNull TextView qrFooterText, @NonNull ImageView qrFrameImage,
         @NonNull LinearLayout qrLayout, @NonNull TextView qrMessageText,
         @NonNull FrameLayout rootContainer, @NonNull TextView screenNumberText,
         @NonNull ImageView signosLogo, @NonNull LinearLayout splitContainer) {
      this.rootView = rootView;
      this.debugText = debugText;
      this.fullContainer = fullContainer;
      this.fullImage = fullImage;
      this.fullPlayer = fullPlayer;
      this.loadingOverlay = loadingOverlay;
      this.pane1Image = pane1Image;
      this.pane1Player = pane1Player;
      this.pane2Image = pane2Image;
      this.pane2Player = pane2Player;
      this.qrCard = qrCard;
      this.qrCodeImage = qrCodeImage;
      this.qrFooterText = qrFooterText;
      this.qrFrameImage = qrFrameImage;
      this.qrLayout = qrLayout;
      this.qrMessageText = qrMessageText;
      this.rootContainer = rootContainer;
      this.screenNumberText = screenNumberText;
      this.signosLogo = signosLogo;
      this.splitContainer = splitContainer;
   }

   @NonNull
   @Override
   public FrameLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
      // With a null parent there is no container to attach to, so the caller is responsible for
      // adding getRoot() to a window or view group.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
         @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates with attach set to false and adds the view by hand below, so root is the layout's
      // own top view rather than the parent, which is what bind expects. When attachToParent is
      // true, parent must be non-null or addView fails with a NullPointerException.
      View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      // addView has already run at this point, so if bind throws, the inflated view stays attached
      // to parent.
      return bind(root);
   }

   @NonNull
   public static ActivityMainBinding bind(@NonNull View rootView) {
      // Holds the id of the lookup in progress so that, after a break, the error message names
      // exactly the view that was missing.
      int id;
      // Labeled block: any failed lookup breaks out to the throw after it, and only a fully
      // successful run returns from inside.
      missingId: {
         id = R.id.debugText;
         // findChildViewById searches the children of rootView, not the root itself, and returns
         // null when nothing matches. A view with the right id but the wrong class fails the
         // implicit cast here with a ClassCastException rather than taking the break.
         TextView debugText = ViewBindings.findChildViewById(rootView, id);
         if (debugText == null) {
            break missingId;
         }

         id = R.id.fullContainer;
         FrameLayout fullContainer = ViewBindings.findChildViewById(rootView, id);
         if (fullContainer == null) {
            break missingId;
         }

         id = R.id.fullImage;
         ImageView fullImage = ViewBindings.findChildViewById(rootView, id);
         if (fullImage == null) {
            break missingId;
         }

         id = R.id.fullPlayer;
         PlayerView fullPlayer = ViewBindings.findChildViewById(rootView, id);
         if (fullPlayer == null) {
            break missingId;
         }

         id = R.id.loadingOverlay;
         TextView loadingOverlay = ViewBindings.findChildViewById(rootView, id);
         if (loadingOverlay == null) {
            break missingId;
         }

         id = R.id.pane1Image;
         ImageView pane1Image = ViewBindings.findChildViewById(rootView, id);
         if (pane1Image == null) {
            break missingId;
         }

         id = R.id.pane1Player;
         PlayerView pane1Player = ViewBindings.findChildViewById(rootView, id);
         if (pane1Player == null) {
            break missingId;
         }

         id = R.id.pane2Image;
         ImageView pane2Image = ViewBindings.findChildViewById(rootView, id);
         if (pane2Image == null) {
            break missingId;
         }

         id = R.id.pane2Player;
         PlayerView pane2Player = ViewBindings.findChildViewById(rootView, id);
         if (pane2Player == null) {
            break missingId;
         }

         id = R.id.qrCard;
         FrameLayout qrCard = ViewBindings.findChildViewById(rootView, id);
         if (qrCard == null) {
            break missingId;
         }

         id = R.id.qrCodeImage;
         ImageView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
         if (qrCodeImage == null) {
            break missingId;
         }

         id = R.id.qrFooterText;
         TextView qrFooterText = ViewBindings.findChildViewById(rootView, id);
         if (qrFooterText == null) {
            break missingId;
         }

         id = R.id.qrFrameImage;
         ImageView qrFrameImage = ViewBindings.findChildViewById(rootView, id);
         if (qrFrameImage == null) {
            break missingId;
         }

         id = R.id.qrLayout;
         LinearLayout qrLayout = ViewBindings.findChildViewById(rootView, id);
         if (qrLayout == null) {
            break missingId;
         }

         id = R.id.qrMessageText;
         TextView qrMessageText = ViewBindings.findChildViewById(rootView, id);
         if (qrMessageText == null) {
            break missingId;
         }

         // Not looked up by id: the root view itself is cast, so its id is never checked. A root
         // that is not a FrameLayout fails here with a ClassCastException.
         FrameLayout rootContainer = (FrameLayout) rootView;

         id = R.id.screenNumberText;
         TextView screenNumberText = ViewBindings.findChildViewById(rootView, id);
         if (screenNumberText == null) {
            break missingId;
         }

         id = R.id.signosLogo;
         ImageView signosLogo = ViewBindings.findChildViewById(rootView, id);
         if (signosLogo == null) {
            break missingId;
         }

         id = R.id.splitContainer;
         LinearLayout splitContainer = ViewBindings.findChildViewById(rootView, id);
         if (splitContainer == null) {
            break missingId;
         }

         // Argument order must match the constructor's parameter list; several views share a type,
         // so swapping two of them would still compile.
         return new ActivityMainBinding((FrameLayout) rootView, debugText, fullContainer, fullImage,
             fullPlayer, loadingOverlay, pane1Image, pane1Player, pane2Image, pane2Player, qrCard,
             qrCodeImage, qrFooterText, qrFrameImage, qrLayout, qrMessageText, rootContainer,
             screenNumberText, signosLogo, splitContainer);
      }
      // Converts the remembered id into its full resource name, for example
      // "com.welviren.signosdsplayer:id/debugText" when the first lookup fails.
      String missingId = rootView.getResources().getResourceName(id);
      // Thrown as a NullPointerException so that callers see the same failure as dereferencing a
      // view that is declared @NonNull but is absent.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
