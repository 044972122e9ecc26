/* Stand-in for ShareSDK's Platform: a share target (never made here) and the ShareParams it is given. */
package cn.sharesdk.framework;

/**
 * Unlike ShareSDK's Platform, which has methods such as getName and share, this stub declares
 * none, so nothing can be shared through it.
 */
public abstract class Platform {

    public static class ShareParams {
        public String text;
        private int shareType;
        private String imageUrl;
        private String comment;
        private String title;
        private String url;
        private String titleUrl;
        private String siteUrl;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
