/* Stand-in for libiconv.so. On Linux glibc holds iconv, so libRawConverter needs no iconv library;
 * LibRawLoader still extracts and loads a libiconv.so before the converter, and this empty library
 * only lets that loading step run. */
int astro_iconv_standin;
