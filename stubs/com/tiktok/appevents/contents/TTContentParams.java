// Stand-in for the TikTok Business SDK (not served by any registry here): one purchased item.
package com.tiktok.appevents.contents;

public class TTContentParams {
    public String contentId;
    public String contentCategory;
    public float price;
    public int quantity;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final TTContentParams params = new TTContentParams();

        public Builder setContentId(String contentId) {
            params.contentId = contentId;
            return this;
        }

        public Builder setContentCategory(String contentCategory) {
            params.contentCategory = contentCategory;
            return this;
        }

        public Builder setPrice(float price) {
            params.price = price;
            return this;
        }

        public Builder setQuantity(int quantity) {
            params.quantity = quantity;
            return this;
        }

        public TTContentParams build() {
            return params;
        }
    }
}
