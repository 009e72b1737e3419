package com.veltetra.onegws;

public final class R {

    private R() { }

    public static final class string {

        private string() { }

        public static final int facebook_app_id = 2131689562;

        public static final int facebook_client_token = 2131689563;

        public static final int googleOAuthClientId = 2131689571;
    }
}
