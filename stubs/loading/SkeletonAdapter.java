// Stand-in for a skeleton-loading library: the adapter of placeholder rows, each the inflated
// placeholder layout under a shimmer overlay.
package loading;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

class SkeletonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int layoutRes;
    private final int count;
    private final boolean shimmer;
    private final int angle;
    private final int colorRes;
    private final boolean frozen;
    private final int duration;

    SkeletonAdapter(int layoutRes, int count, boolean shimmer, int angle, int colorRes, boolean frozen, int duration) {
        this.layoutRes = layoutRes;
        this.count = count;
        this.shimmer = shimmer;
        this.angle = angle;
        this.colorRes = colorRes;
        this.frozen = frozen;
        this.duration = duration;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View placeholder = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        if (!shimmer) {
            return new RecyclerView.ViewHolder(placeholder) {
            };
        }
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        FrameLayout row = new FrameLayout(parent.getContext());
        row.setLayoutParams(params);
        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
        row.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

        int color = colorRes != 0 ? ContextCompat.getColor(parent.getContext(), colorRes) : 0x80FFFFFF;
        final ShimmerDrawable drawable = new ShimmerDrawable(color, angle);
        View overlay = new View(parent.getContext());
        overlay.setBackground(drawable);
        row.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (!frozen) {
            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    drawable.setProgress((Float) animation.getAnimatedValue());
                }
            });
            overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    animator.start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    animator.cancel();
                }
            });
        }
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
