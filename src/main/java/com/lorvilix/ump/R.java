package com.lorvilix.ump;

/**
 * Identificadores de los recursos usados por el proyecto: iconos, estilos y XML.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Tema_UMP = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int archivos = 0x7f0c0000;

        private xml() {
        }
    }
}
