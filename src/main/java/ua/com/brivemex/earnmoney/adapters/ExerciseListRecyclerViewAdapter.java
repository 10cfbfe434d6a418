/*
 * Shows a list of Exercise items as cards in a RecyclerView and passes the tapped exercise to an
 * ExerciseClickListener. onCreateViewHolder inflates the exercise_card layout, and the ViewHolder
 * looks up its five views once. onBindViewHolder then fills those views from the item at a
 * position and attaches a click handler. Images are named by string in each Exercise and resolved
 * to drawable ids through the stored Context.
 */
package ua.com.brivemex.earnmoney.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.com.brivemex.earnmoney.R;
import ua.com.brivemex.earnmoney.pojo.Exercise;
import ua.com.brivemex.earnmoney.utils.ExerciseClickListener;

public class ExerciseListRecyclerViewAdapter extends RecyclerView.Adapter<ExerciseListRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so getItemCount and every bind read whatever
     * it holds at that moment.
     */
    private final List<Exercise> mValues;
    private ExerciseClickListener exerciseClickListener;
    /**
     * Needed only at bind time, to turn drawable names into resource ids within this app's
     * package.
     */
    private Context context;

    public ExerciseListRecyclerViewAdapter(List<Exercise> items, ExerciseClickListener exerciseClickListener, Context context) {
        mValues = items;
        this.exerciseClickListener = exerciseClickListener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is still
        // passed so the layout's own layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.exercise_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {

        holder.mItem = mValues.get(pos);

        holder.tvHeader.setText(holder.mItem.getTitle());
        holder.tvDescription.setText(holder.mItem.getDescription());
        // getImgMain returns a drawable name, not an id; getIdentifier searches the "drawable"
        // type in this package, so a name "ex1" gives the id of R.drawable.ex1, and an unknown
        // name gives 0.
        holder.ivLeft.setImageResource(context.getResources().getIdentifier(holder.mItem.getImgMain(), "drawable", context.getPackageName()));
        holder.ivRight.setImageResource(context.getResources().getIdentifier(holder.mItem.getImgMini(), "drawable", context.getPackageName()));
        // A new listener is set on each bind, so a recycled card replaces the handler from its
        // previous item.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   exerciseClickListener.onExerciseClick(mValues.get(pos));
                                               }
                                           }
        );
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView tvHeader;
        private TextView tvDescription;
        private ImageView ivLeft;
        private ImageView ivRight;
        /**
         * Holds the exercise from this holder's latest bind.
         */
        Exercise mItem;

        ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cv_exercise);
            tvHeader = view.findViewById(R.id.tv_header);
            tvDescription = view.findViewById(R.id.tv_description);
            ivLeft = view.findViewById(R.id.iv_left);
            ivRight = view.findViewById(R.id.iv_right);
        }

        @Override
        public String toString() {
            // Appends the header text so a logged holder shows which card it is.
            return super.toString() + " '" + tvHeader.getText() + "'";
        }
    }
}
