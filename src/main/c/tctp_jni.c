/*
 * tctp_jni: the native side of com.teamcenter.io.TcPipe and ServerTcPipe. A named pipe is a Unix
 * domain stream socket whose file is the name prefix plus the pipe's name.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define NAME_PREFIX "/tmp/tctp/"
#define BUFFER_SIZE 16384
#define SLICE_MILLIS 250
#define RETRY_MILLIS 50

/* The ordinals of TcPipe.LoggingLevel. */
enum { LEVEL_OFF, LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG };

static const char *levelNames[] = { "OFF", "ERROR", "WARN", "INFO", "DEBUG" };
static int logLevel = LEVEL_OFF;
static char loggerName[256] = "tctp_jni";

static jclass tcPipeClass, pipeExceptionClass, bindExceptionClass, timeoutExceptionClass;
static jmethodID tcPipeConstructor;
static jfieldID pipeName, pipeCanRead, pipeCanWrite, pipeIndex, pipeHandle, pipeReadfd, pipeWritefd;
static jfieldID serverHandle;

static void logAt (int level, const char *format, ...)
{
    char message[600];
    va_list args;
    if (level > logLevel)
    {
        return;
    }
    va_start (args, format);
    vsnprintf (message, sizeof message, format, args);
    va_end (args);
    /* One call a line, so that lines from several threads do not mix. */
    fprintf (stderr, "%s %s %s\n", loggerName, levelNames[level], message);
}

/* Logs a failure and throws it as the given exception class, with the system's error text. */
static void fail (JNIEnv *env, jclass exception, const char *what, const char *path, int error)
{
    char message[512];
    snprintf (message, sizeof message, "%s%s%s: %s", what, *path ? " " : "", path, strerror (error));
    logAt (LEVEL_ERROR, "%s", message);
    (*env)->ThrowNew (env, exception, message);
}

/* Throws for an accept that close () ended: the Java side reports it as an aborted accept. */
static void closedDuringAccept (JNIEnv *env)
{
    logAt (LEVEL_DEBUG, "accept ended by close");
    (*env)->ThrowNew (env, pipeExceptionClass, "Pipe closed");
}

static jclass globalClass (JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass (env, name);
    return local == NULL ? NULL : (*env)->NewGlobalRef (env, local);
}

static long long nowMillis (void)
{
    struct timespec now;
    clock_gettime (CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

/* Fills addr with the socket path; returns -1 when the path does not fit. */
static int toAddress (JNIEnv *env, jstring path, struct sockaddr_un *addr)
{
    const char *chars = (*env)->GetStringUTFChars (env, path, NULL);
    size_t length = strlen (chars);
    memset (addr, 0, sizeof *addr);
    addr->sun_family = AF_UNIX;
    if (length < sizeof addr->sun_path)
    {
        memcpy (addr->sun_path, chars, length + 1);
    }
    else
    {
        strncpy (addr->sun_path, chars, sizeof addr->sun_path - 1);
    }
    (*env)->ReleaseStringUTFChars (env, path, chars);
    return length < sizeof addr->sun_path ? 0 : -1;
}

static int connectTo (const struct sockaddr_un *addr)
{
    int fd = socket (AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect (fd, (const struct sockaddr *) addr, sizeof *addr) < 0)
    {
        int error = errno;
        close (fd);
        errno = error;
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_TcPipe_init (JNIEnv *env, jclass cls)
{
    tcPipeClass = (*env)->NewGlobalRef (env, cls);
    pipeName = (*env)->GetFieldID (env, cls, "name", "Ljava/lang/String;");
    pipeCanRead = (*env)->GetFieldID (env, cls, "canRead", "Z");
    pipeCanWrite = (*env)->GetFieldID (env, cls, "canWrite", "Z");
    pipeIndex = (*env)->GetFieldID (env, cls, "index", "J");
    pipeHandle = (*env)->GetFieldID (env, cls, "handle", "J");
    pipeReadfd = (*env)->GetFieldID (env, cls, "readfd", "I");
    pipeWritefd = (*env)->GetFieldID (env, cls, "writefd", "I");
    pipeExceptionClass = globalClass (env, "com/teamcenter/io/TcPipeException");
    bindExceptionClass = globalClass (env, "com/teamcenter/io/BindException");
    timeoutExceptionClass = globalClass (env, "com/teamcenter/io/TimeoutException");
}

JNIEXPORT jstring JNICALL Java_com_teamcenter_io_TcPipe_getNamePrefix (JNIEnv *env, jclass cls)
{
    mkdir (NAME_PREFIX, 0777);
    return (*env)->NewStringUTF (env, NAME_PREFIX);
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_TcPipe_setLoggingLevel (JNIEnv *env, jclass cls, jstring name,
        jint ordinal)
{
    if (name != NULL)
    {
        const char *chars = (*env)->GetStringUTFChars (env, name, NULL);
        snprintf (loggerName, sizeof loggerName, "%s", chars);
        (*env)->ReleaseStringUTFChars (env, name, chars);
    }
    logLevel = ordinal;
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_TcPipe_connectPipe (JNIEnv *env, jobject self, jstring path,
        jstring name, jboolean canRead, jboolean canWrite, jint timeout)
{
    struct sockaddr_un addr;
    long long deadline = nowMillis () + timeout;
    int fd;
    if (toAddress (env, path, &addr) < 0)
    {
        fail (env, pipeExceptionClass, "Cannot connect pipe", addr.sun_path, ENAMETOOLONG);
        return;
    }
    /* Until a server listens, the socket file is missing or refuses: try again until the deadline. */
    while ((fd = connectTo (&addr)) < 0)
    {
        int error = errno;
        long long left = deadline - nowMillis ();
        if (error != ENOENT && error != ECONNREFUSED && error != EAGAIN && error != EINTR)
        {
            fail (env, pipeExceptionClass, "Cannot connect pipe", addr.sun_path, error);
            return;
        }
        if (left <= 0)
        {
            fail (env, timeoutExceptionClass, "Timed out connecting pipe", addr.sun_path, error);
            return;
        }
        usleep ((left < RETRY_MILLIS ? left : RETRY_MILLIS) * 1000);
    }
    (*env)->SetLongField (env, self, pipeHandle, fd);
    (*env)->SetIntField (env, self, pipeReadfd, fd);
    (*env)->SetIntField (env, self, pipeWritefd, fd);
    logAt (LEVEL_DEBUG, "connected %s", addr.sun_path);
}

JNIEXPORT jint JNICALL Java_com_teamcenter_io_TcPipe_readPipe (JNIEnv *env, jobject self, jbyteArray buffer,
        jint index, jint length, jint timeout)
{
    char bytes[BUFFER_SIZE];
    int fd = (*env)->GetIntField (env, self, pipeReadfd);
    struct pollfd ready = { fd, POLLIN, 0 };
    ssize_t count;
    int polled;
    if (length <= 0)
    {
        return 0;
    }
    if (fd < 0)
    {
        fail (env, pipeExceptionClass, "Cannot read pipe", "(closed)", EBADF);
        return -1;
    }
    while ((polled = poll (&ready, 1, timeout > 0 ? timeout * 1000 : -1)) < 0 && errno == EINTR)
    {
    }
    if (polled == 0)
    {
        fail (env, timeoutExceptionClass, "Timed out reading pipe", "", ETIMEDOUT);
        return -1;
    }
    count = -1;
    while (polled > 0 && (count = recv (fd, bytes, length < BUFFER_SIZE ? length : BUFFER_SIZE, 0)) < 0
            && errno == EINTR)
    {
    }
    if (count < 0)
    {
        fail (env, pipeExceptionClass, "Cannot read pipe", "", errno);
        return -1;
    }
    if (count == 0)
    {
        return -1;
    }
    (*env)->SetByteArrayRegion (env, buffer, index, (jint) count, (jbyte *) bytes);
    return (jint) count;
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_TcPipe_writePipe (JNIEnv *env, jobject self, jbyteArray buffer,
        jint index, jint length)
{
    char bytes[BUFFER_SIZE];
    int fd = (*env)->GetIntField (env, self, pipeWritefd);
    while (length > 0)
    {
        jint size = length < BUFFER_SIZE ? length : BUFFER_SIZE;
        jint written = 0;
        (*env)->GetByteArrayRegion (env, buffer, index, size, (jbyte *) bytes);
        if ((*env)->ExceptionCheck (env))
        {
            return;
        }
        while (written < size)
        {
            /* MSG_NOSIGNAL: a peer that has gone gives EPIPE, not a SIGPIPE that ends the JVM. */
            ssize_t sent = send (fd, bytes + written, size - written, MSG_NOSIGNAL);
            if (sent < 0 && errno != EINTR)
            {
                fail (env, pipeExceptionClass, "Cannot write pipe", "", errno);
                return;
            }
            written += sent < 0 ? 0 : (jint) sent;
        }
        index += size;
        length -= size;
    }
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_TcPipe_closePipe (JNIEnv *env, jobject self)
{
    int readfd = (*env)->GetIntField (env, self, pipeReadfd);
    int writefd = (*env)->GetIntField (env, self, pipeWritefd);
    (*env)->SetIntField (env, self, pipeReadfd, -1);
    (*env)->SetIntField (env, self, pipeWritefd, -1);
    (*env)->SetLongField (env, self, pipeHandle, -1);
    if (readfd >= 0)
    {
        close (readfd);
    }
    if (writefd >= 0 && writefd != readfd)
    {
        close (writefd);
    }
    if (readfd >= 0 || writefd >= 0)
    {
        logAt (LEVEL_DEBUG, "closed pipe %d", readfd >= 0 ? readfd : writefd);
    }
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_ServerTcPipe_init (JNIEnv *env, jclass cls)
{
    serverHandle = (*env)->GetFieldID (env, cls, "handle", "J");
    tcPipeConstructor = (*env)->GetMethodID (env, tcPipeClass, "<init>", "()V");
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_ServerTcPipe_bindPipe (JNIEnv *env, jobject self, jstring path,
        jlong index, jboolean canRead, jboolean canWrite, jboolean serverAccess)
{
    struct sockaddr_un addr;
    int fd, bound, error;
    if (toAddress (env, path, &addr) < 0)
    {
        fail (env, bindExceptionClass, "Cannot bind pipe", addr.sun_path, ENAMETOOLONG);
        return;
    }
    fd = socket (AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    bound = fd < 0 ? -1 : bind (fd, (struct sockaddr *) &addr, sizeof addr);
    if (bound < 0 && errno == EADDRINUSE)
    {
        /* A file that no server answers on was left behind by one that is gone: replace it. */
        int live = connectTo (&addr);
        if (live >= 0)
        {
            close (live);
            errno = EADDRINUSE;
        }
        else if (unlink (addr.sun_path) == 0)
        {
            bound = bind (fd, (struct sockaddr *) &addr, sizeof addr);
        }
    }
    if (bound < 0 || listen (fd, SOMAXCONN) < 0)
    {
        error = errno;
        if (fd >= 0)
        {
            close (fd);
        }
        fail (env, bindExceptionClass, "Cannot bind pipe", addr.sun_path, error);
        return;
    }
    (*env)->SetLongField (env, self, serverHandle, fd);
    logAt (LEVEL_DEBUG, "bound %s", addr.sun_path);
}

JNIEXPORT jobject JNICALL Java_com_teamcenter_io_ServerTcPipe_acceptPipe (JNIEnv *env, jobject self,
        jstring path, jstring name, jlong index, jboolean canRead, jboolean canWrite, jint timeout)
{
    long long deadline = nowMillis () + timeout * 1000LL;
    const char *chars;
    jobject pipe;
    int fd;
    /* Waits in slices, so that a close () from another thread, which resets handle, ends the wait. */
    for (;;)
    {
        int listener = (int) (*env)->GetLongField (env, self, serverHandle);
        long long left = deadline - nowMillis ();
        int wait = SLICE_MILLIS;
        struct pollfd ready = { listener, POLLIN, 0 };
        if (listener < 0)
        {
            closedDuringAccept (env);
            return NULL;
        }
        if (timeout > 0 && left < wait)
        {
            wait = (int) left;
            if (wait <= 0)
            {
                fail (env, timeoutExceptionClass, "Timed out accepting on pipe", "", ETIMEDOUT);
                return NULL;
            }
        }
        if (poll (&ready, 1, wait) > 0)
        {
            if (ready.revents & (POLLERR | POLLHUP | POLLNVAL))
            {
                closedDuringAccept (env);
                return NULL;
            }
            fd = accept4 (listener, NULL, NULL, SOCK_CLOEXEC);
            if (fd >= 0)
            {
                break;
            }
            if (errno != EAGAIN && errno != EINTR && errno != ECONNABORTED)
            {
                fail (env, pipeExceptionClass, "Cannot accept on pipe", "", errno);
                return NULL;
            }
        }
    }
    pipe = (*env)->NewObject (env, tcPipeClass, tcPipeConstructor);
    if (pipe == NULL)
    {
        close (fd);
        return NULL;
    }
    chars = (*env)->GetStringUTFChars (env, name, NULL);
    (*env)->SetObjectField (env, pipe, pipeName, (*env)->NewStringUTF (env, chars[0] == '/' ? chars + 1 : chars));
    logAt (LEVEL_DEBUG, "accepted %s as pipe %d", chars, fd);
    (*env)->ReleaseStringUTFChars (env, name, chars);
    (*env)->SetBooleanField (env, pipe, pipeCanRead, canRead);
    (*env)->SetBooleanField (env, pipe, pipeCanWrite, canWrite);
    (*env)->SetLongField (env, pipe, pipeIndex, index);
    (*env)->SetLongField (env, pipe, pipeHandle, fd);
    (*env)->SetIntField (env, pipe, pipeReadfd, fd);
    (*env)->SetIntField (env, pipe, pipeWritefd, fd);
    return pipe;
}

JNIEXPORT void JNICALL Java_com_teamcenter_io_ServerTcPipe_closePipe (JNIEnv *env, jobject self, jstring path)
{
    int fd = (int) (*env)->GetLongField (env, self, serverHandle);
    const char *chars;
    if (fd < 0)
    {
        return;
    }
    (*env)->SetLongField (env, self, serverHandle, -1);
    /* shutdown wakes an accept that is polling this socket. */
    shutdown (fd, SHUT_RDWR);
    close (fd);
    chars = (*env)->GetStringUTFChars (env, path, NULL);
    unlink (chars);
    logAt (LEVEL_DEBUG, "closed %s", chars);
    (*env)->ReleaseStringUTFChars (env, path, chars);
}
