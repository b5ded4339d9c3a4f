package com.example.musicplayerapp;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_on_primary = 0x7f050021;
        public static int brand_primary = 0x7f050022;
        public static int ic_launcher_background = 0x7f050061;
        private color() {}
    }

    public static final class drawable {
        public static int default_album_cover = 0x7f070081;
        public static int ic_app_icon = 0x7f070087;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_music_note = 0x7f07009a;
        public static int ic_pause = 0x7f07009b;
        public static int ic_play_arrow = 0x7f07009c;
        public static int ic_skip_next = 0x7f07009e;
        public static int ic_skip_previous = 0x7f07009f;
        public static int search_background = 0x7f0700e9;
        private drawable() {}
    }

    public static final class id {
        public static int album_cover = 0x7f080047;
        public static int bottom_navigation = 0x7f08005f;
        public static int btn_next = 0x7f080064;
        public static int btn_play_pause = 0x7f080065;
        public static int btn_prev = 0x7f080066;
        public static int fragment_container = 0x7f0800ca;
        public static int lyrics_text = 0x7f0800f8;
        public static int nav_player = 0x7f080135;
        public static int nav_songs = 0x7f080136;
        public static int progress_bar = 0x7f08016d;
        public static int search_button = 0x7f080187;
        public static int search_input = 0x7f08018b;
        public static int seek_bar = 0x7f080190;
        public static int song_artist = 0x7f0801a2;
        public static int song_title = 0x7f0801a3;
        public static int songs_recycler_view = 0x7f0801a4;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int fragment_player = 0x7f0b002d;
        public static int fragment_songs = 0x7f0b002e;
        public static int item_song = 0x7f0b0031;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 0x7f0d0000;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_App = 0x7f11020b;
        private style() {}
    }
}
