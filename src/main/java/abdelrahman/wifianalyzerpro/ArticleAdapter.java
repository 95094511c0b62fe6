package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/** The dashboard's article cards: image and title; a tap reports the position. */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.Holder> {

    public interface ArticleClickListener {
        void onArticleClick(int position);
    }

    private final Activity activity;
    private final List<ArticleModel> articles;
    private ArticleClickListener clickListener;

    public ArticleAdapter(Activity activity, List<ArticleModel> articles) {
        this.activity = activity;
        this.articles = articles;
    }

    public void setClickListener(ArticleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.article_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ArticleModel a = articles.get(position);
        holder.title.setText(a.getTitle());
        Glide.with(activity).load(a.getImage()).placeholder(R.drawable.av_ic_wifi).into(holder.image);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onArticleClick(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View v) {
            super(v);
            image = v.findViewById(R.id.article_image);
            title = v.findViewById(R.id.article_title);
        }
    }
}
