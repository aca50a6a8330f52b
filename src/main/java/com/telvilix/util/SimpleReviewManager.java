/*
 * Decides whether to show the Play in-app review dialog and starts it through the Play Core
 * ReviewManager. Demo mode skips it, and otherwise the review check time kept in Persistence must
 * be more than 92 days old. That time is stamped when a review is due and again when the launched
 * flow completes.
 */
package com.telvilix.util;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.telvilix.App;

public class SimpleReviewManager {
    private static void checkUserReview(final Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> newFlow = manager.requestReviewFlow();
        newFlow.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // Launch the Play Store in-app review flow.
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // Runs whether or not a review was given, restarting the 92-day wait from
                    // completion.
                    Persistence.saveReviewCheckTime(System.currentTimeMillis());
                });
            }
        });
    }

    public static void maybePromptForReview(final Activity activity) {
        if (!App.sDemoMode && shouldCheckForReview()) {
            checkUserReview(activity);
        }
    }

    private static boolean shouldCheckForReview() {
        long currentTimeMillis = System.currentTimeMillis();
        // 92 days is 7948800000 ms; the last factor is long so the product does not overflow int.
        // Saving now before returning true stops repeat prompts even if the review request later
        // fails.
        if (Persistence.getReviewCheckTime() + 1000 * 60 * 60 * 24 * 92L < currentTimeMillis) {
            Persistence.saveReviewCheckTime(currentTimeMillis);
            return true;
        }
        return false;
    }

    private SimpleReviewManager() {
    }
}
