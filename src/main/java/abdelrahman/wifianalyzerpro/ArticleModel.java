package abdelrahman.wifianalyzerpro;

/** One article of the dashboard grid, as stored under "Articles" in the Realtime Database. */
public class ArticleModel {
    private String title, image, url;

    public ArticleModel() {
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
