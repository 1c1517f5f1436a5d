/*
 * Builds GL3 shader programs: readResource loads shader text through the context class loader,
 * compileShader creates and compiles a vertex or fragment shader from that text, and linkProgram
 * attaches the two shaders and links them. Compile and link status are not checked here, so
 * callers read errors through getShaderLog and getProgramLog, which return an empty string when
 * the log length is zero. Every call needs a GL3 whose context is current on the calling thread.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderProgramLoader {

    protected int compileShader(GL3 gl, final String shaderName, final ShaderType shaderType) {

        final String shaderSource = readResource(shaderName);

        // Any ShaderType other than VertexShader yields a fragment shader.
        final int shaderHandle = gl.glCreateShader(shaderType == ShaderType.VertexShader ? GL3.GL_VERTEX_SHADER : GL3.GL_FRAGMENT_SHADER);

        gl.glShaderSource(shaderHandle, 1, new String[]{shaderSource}, null);
        gl.glCompileShader(shaderHandle);

        return shaderHandle;
    }
    
    protected String readResource(final String name) {

        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder result = new StringBuilder();
        try {
            // Every line, the last one included, is ended with "\n", so sources with CRLF endings
            // reach the compiler with LF only; on IOException the stack trace is printed and the
            // text read so far is returned.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                result.append(line + "\n");
            }
            reader.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
        reader = null;
        return result.toString();
    }
    protected String getShaderLog(GL3 gl, final int shaderHandle) {

        final int length = getShaderParam(gl, shaderHandle, GL3.GL_INFO_LOG_LENGTH);
        if (length <= 0) return "";

        final int[] ret = new int[1];
        // The buffer is one byte longer than the reported length, and the String is built from the
        // whole array with the platform charset.
        final byte[] log = new byte[length + 1];
        gl.glGetShaderInfoLog(shaderHandle, length, ret, 0, log, 0);

        final String shaderLog = new String(log);

        return String.format("ShaderLog: %s", shaderLog);
    }

    /**
     * Reads a single integer shader parameter through a one-element array.
     */
    private int getShaderParam(GL3 gl, final int shaderHandle, final int name) {
        final int[] ret = new int[1];
        gl.glGetShaderiv(shaderHandle, name, ret, 0);
        return ret[0];
    }
    protected int linkProgram(GL3 gl, final int vertexShader, final int fragmentShader) {

        final int program = gl.glCreateProgram();

        gl.glAttachShader(program, vertexShader);
        gl.glAttachShader(program, fragmentShader);

        gl.glLinkProgram(program);

        return program;
    }

    /**
     * Same as getShaderLog, but for a linked program and without the prefix.
     */
    protected String getProgramLog(GL3 gl, final int program) {

        final int length = getProgramParam(gl, program, GL3.GL_INFO_LOG_LENGTH);
        if (length <= 0) return "";

        final int[] ret = new int[1];
        final byte[] log = new byte[length + 1];
        gl.glGetProgramInfoLog(program, length, ret, 0, log, 0);

        return new String(log);
    }

    private int getProgramParam(GL3 gl, final int program, final int name) {
        final int[] ret = new int[1];
        gl.glGetProgramiv(program, name, ret, 0);
        return ret[0];
    }

}
