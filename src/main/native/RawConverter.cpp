// libRawConverter: the JNI side of com.dalrivio.rawConversion.LibRawConverter, built against LibRaw.
// The natives are instance methods of a LibRawConverter that keeps no handle, and one raw file is
// opened, read, unpacked and closed by one worker thread, so each thread holds its own processor.
#include <jni.h>
#include <libraw/libraw.h>
#include <cerrno>
#include <cstdio>
#include <cstring>
#include <ctime>
#include <string>

static thread_local LibRaw *processor = nullptr;
static thread_local int unpackResult = 0;

static jstring newString(JNIEnv *env, const char *text) { return env->NewStringUTF(text ? text : ""); }

static jshortArray newShorts(JNIEnv *env, const jshort *values, jsize count) {
    jshortArray array = env->NewShortArray(count);
    if (array != nullptr && count > 0) env->SetShortArrayRegion(array, 0, count, values);
    return array;
}

static jfloatArray newFloats(JNIEnv *env, const jfloat *values, jsize count) {
    jfloatArray array = env->NewFloatArray(count);
    if (array != nullptr && count > 0) env->SetFloatArrayRegion(array, 0, count, values);
    return array;
}

// Appends one code point as UTF-8; false for a value that is no code point.
static bool appendUtf8(std::string &out, jint cp) {
    if (cp < 0 || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) return false;
    if (cp < 0x80) {
        out += (char) cp;
    } else if (cp < 0x800) {
        out += (char) (0xC0 | (cp >> 6));
        out += (char) (0x80 | (cp & 0x3F));
    } else if (cp < 0x10000) {
        out += (char) (0xE0 | (cp >> 12));
        out += (char) (0x80 | ((cp >> 6) & 0x3F));
        out += (char) (0x80 | (cp & 0x3F));
    } else {
        out += (char) (0xF0 | (cp >> 18));
        out += (char) (0x80 | ((cp >> 12) & 0x3F));
        out += (char) (0x80 | ((cp >> 6) & 0x3F));
        out += (char) (0x80 | (cp & 0x3F));
    }
    return true;
}

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_##name

// The path comes as UTF-32 code points: 0 when the file opened, a LibRaw error (< 0), errno (> 0),
// or 99 when the code points are no valid path.
NATIVE(jint, openFile)(JNIEnv *env, jobject, jintArray codePoints) {
    jsize count = env->GetArrayLength(codePoints);
    jint *points = env->GetIntArrayElements(codePoints, nullptr);
    std::string path;
    bool valid = true;
    for (jsize i = 0; i < count && valid; i++) {
        if (points[i] == 0) break;
        valid = appendUtf8(path, points[i]);
    }
    env->ReleaseIntArrayElements(codePoints, points, JNI_ABORT);
    if (!valid) return 99;
    delete processor;
    processor = new LibRaw(0);
    unpackResult = 0;
    errno = 0;
    int result = processor->open_file(path.c_str());
    if (result == LIBRAW_IO_ERROR && errno != 0) return errno;
    return result;
}

NATIVE(jint, closeProcessor)(JNIEnv *, jobject) {
    if (processor != nullptr) {
        processor->recycle();
        delete processor;
        processor = nullptr;
    }
    return 0;
}

NATIVE(jstring, identifyCameraBrand)(JNIEnv *env, jobject) {
    return newString(env, processor ? processor->imgdata.idata.make : "");
}

NATIVE(jstring, identifyCameraModel)(JNIEnv *env, jobject) {
    return newString(env, processor ? processor->imgdata.idata.model : "");
}

NATIVE(jstring, getTimeOFExposure)(JNIEnv *env, jobject) {
    char text[32] = "";
    if (processor != nullptr) {
        time_t stamp = processor->imgdata.other.timestamp;
        struct tm local;
        if (localtime_r(&stamp, &local) != nullptr) strftime(text, sizeof text, "%Y:%m:%d %H:%M:%S", &local);
    }
    return newString(env, text);
}

// Sixteen colour letters, two columns of eight rows from raw (0,0). LibRaw's own pattern starts at
// the visible area, so it is shifted back by the margins (X-Trans has its raw-relative copy).
NATIVE(jstring, getFILTERPattern)(JNIEnv *env, jobject) {
    char pattern[17] = "";
    if (processor != nullptr) {
        const char *cdesc = processor->imgdata.idata.cdesc;
        unsigned filters = processor->imgdata.idata.filters;
        int top = processor->imgdata.sizes.top_margin, left = processor->imgdata.sizes.left_margin;
        for (int i = 0; i < 16; i++) {
            int row = i >> 1, col = i & 1;
            int color = filters == 9 ? processor->imgdata.idata.xtrans_abs[row % 6][col % 6]
                    : filters > 999 ? processor->FC(row - top, col - left) : processor->fcol(row, col);
            pattern[i] = (color >= 0 && color < 4 && cdesc[color]) ? cdesc[color] : '?';
        }
        pattern[16] = 0;
    }
    return newString(env, pattern);
}

NATIVE(jfloat, identifyISO)(JNIEnv *, jobject) { return processor ? processor->imgdata.other.iso_speed : 0; }

NATIVE(jfloat, identifyExposure)(JNIEnv *, jobject) { return processor ? processor->imgdata.other.shutter : 0; }

NATIVE(jshortArray, identifyRawDimensions)(JNIEnv *env, jobject) {
    jshort dims[12] = {0};
    if (processor != nullptr) {
        libraw_image_sizes_t &s = processor->imgdata.sizes;
        dims[0] = s.width;
        dims[1] = s.height;
        dims[2] = s.raw_width;
        dims[3] = s.raw_height;
        dims[4] = s.left_margin;
        dims[5] = s.top_margin;
        dims[6] = s.raw_inset_crop.cwidth;
        dims[7] = s.raw_inset_crop.cheight;
        dims[8] = s.raw_inset_crop.cleft == 0xffff ? 0 : s.raw_inset_crop.cleft;
        dims[9] = s.raw_inset_crop.ctop == 0xffff ? 0 : s.raw_inset_crop.ctop;
        dims[10] = s.iwidth;
        dims[11] = s.iheight;
    }
    return newShorts(env, dims, 12);
}

NATIVE(jfloatArray, getWhiteBalanceMultipliers)(JNIEnv *env, jobject) {
    jfloat mul[4] = {0};
    if (processor != nullptr) {
        for (int i = 0; i < 4; i++) mul[i] = processor->imgdata.color.cam_mul[i];
    }
    return newFloats(env, mul, 4);
}

NATIVE(jfloatArray, getCameraFromXYZMatrix)(JNIEnv *env, jobject) {
    jfloat matrix[9] = {0};
    if (processor != nullptr) {
        for (int i = 0; i < 9; i++) matrix[i] = processor->imgdata.color.cam_xyz[i / 3][i % 3];
    }
    return newFloats(env, matrix, 9);
}

// The white level the maker notes give (CR3, Fuji), 0 when unknown.
NATIVE(jshort, getHighLightLimit)(JNIEnv *, jobject) {
    return processor ? (jshort) processor->imgdata.color.linear_max[0] : 0;
}

NATIVE(jshortArray, getBlackAndWhiteLevel)(JNIEnv *env, jobject) {
    jshort levels[2] = {0};
    if (processor != nullptr) {
        levels[0] = (jshort) processor->imgdata.color.black;
        levels[1] = (jshort) processor->imgdata.color.maximum;
    }
    return newShorts(env, levels, 2);
}

NATIVE(jshortArray, getCBlack)(JNIEnv *env, jobject) {
    jshort black[4] = {0};
    if (processor != nullptr) {
        for (int i = 0; i < 4; i++) black[i] = (jshort) processor->imgdata.color.cblack[i];
    }
    return newShorts(env, black, 4);
}

// fuji_width, fuji_layout, shrink, raw_pitch (bytes), !fuji_layout
NATIVE(jshortArray, getFujiSuperCCDParam)(JNIEnv *env, jobject) {
    jshort params[5] = {0};
    if (processor != nullptr) {
        libraw_internal_data_t *internal = processor->get_internal_data_pointer();
        params[0] = internal->internal_output_params.fuji_width;
        params[1] = (jshort) internal->unpacker_data.fuji_layout;
        params[2] = processor->imgdata.params.half_size ? 1 : 0;
        params[3] = (jshort) processor->imgdata.sizes.raw_pitch;
        params[4] = internal->unpacker_data.fuji_layout ? 0 : 1;
    }
    return newShorts(env, params, 5);
}

// Unpacks the raw data and returns a copy of the sensor values: raw_height rows of raw_width, or of
// raw_pitch / 2 for a Fuji SuperCCD; empty when unpacking failed.
NATIVE(jshortArray, getRawData)(JNIEnv *env, jobject, jint, jint, jboolean isFuji) {
    if (processor == nullptr) return env->NewShortArray(0);
    unpackResult = processor->unpack();
    const unsigned short *raw = processor->imgdata.rawdata.raw_image;
    if (unpackResult == LIBRAW_SUCCESS && raw == nullptr) unpackResult = LIBRAW_FILE_UNSUPPORTED;
    if (unpackResult != LIBRAW_SUCCESS) return env->NewShortArray(0);
    libraw_image_sizes_t &s = processor->imgdata.sizes;
    int pitch = s.raw_pitch / 2;
    int width = isFuji ? pitch : s.raw_width;
    jshortArray array = env->NewShortArray((jsize) width * s.raw_height);
    if (array == nullptr) return nullptr;
    for (int row = 0; row < s.raw_height; row++) {
        env->SetShortArrayRegion(array, (jsize) row * width, width, (const jshort *) (raw + (size_t) row * pitch));
    }
    return array;
}

NATIVE(jint, getUnpackResult)(JNIEnv *, jobject) { return unpackResult; }

NATIVE(jstring, getLibRawColorSpace)(JNIEnv *env, jobject) {
    int space = processor ? processor->imgdata.color.ExifColorSpace : 0;
    if (space == LIBRAW_COLORSPACE_AdobeRGB) return newString(env, "Adobe RGB");
    if (space == LIBRAW_COLORSPACE_sRGB) return newString(env, "sRGB");
    return newString(env, "unknown");
}

NATIVE(jint, getLibRawOrientation)(JNIEnv *, jobject) { return processor ? processor->imgdata.sizes.flip : 0; }
