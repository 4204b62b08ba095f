/* Stand-in for libabcore, the native mesh core that core/Core.kt loads; no mesh. A machine connects to 127.0.0.1:7878 and sends
 * "NODEID NAME", then JSON requests that go to the host (with "from": NAME) once it is trusted. */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/random.h>

#define CORE(f) JNICALL Java_inc_adom_bridge_core_Core_##f
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
static JavaVM *vm;
static jobject host;
static jmethodID handle, event;
static int lfd = -1, running, count;
static char err[100];
static struct { char id[100], name[100], trust[10]; int fd; } peers[64];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int peer(const char *id) { /* mu is held */
    int i = 0;
    while (i < count && strcmp(peers[i].id, id)) i++;
    if (i == 64) return -1;
    if (i == count) { snprintf(peers[i].id, 100, "%s", id); strcpy(peers[i].trust, "pending"); peers[count++].fd = -1; }
    return i;
}

static void call(JNIEnv *e, jmethodID m, const char *s, int fd) {
    jstring a = (*e)->NewStringUTF(e, s), r = (*e)->CallObjectMethod(e, host, m, a);
    const char *t = (*e)->ExceptionCheck(e) || !r ? NULL : (*e)->GetStringUTFChars(e, r, NULL);
    (*e)->ExceptionClear(e);
    if (fd >= 0) dprintf(fd, "%s\n", t ? t : "{\"error\":\"the phone failed to answer\"}");
    if (t) (*e)->ReleaseStringUTFChars(e, r, t);
    (*e)->DeleteLocalRef(e, a);
    (*e)->DeleteLocalRef(e, r);
}

static void *serve(void *arg) {
    int fd = (int) (long) arg, i = -1;
    JNIEnv *e;
    FILE *in = fdopen(fd, "r");
    char *line = NULL, *b, s[300];
    size_t cap = 0;
    ssize_t n;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &e, NULL);
    while ((n = getline(&line, &cap, in)) > 0) {
        while (n && strchr("\r\n", line[n - 1])) line[--n] = 0;
        if (i < 0) { /* NODEID NAME */
            if ((b = strchr(line, ' '))) *b++ = 0;
            LOCK;
            if ((i = peer(line)) >= 0) snprintf(peers[i].name, 100, "%s", b && *b ? b : line), peers[i].fd = fd;
            UNLOCK;
            if (i < 0) break;
            snprintf(s, sizeof s, "{\"nodeId\":\"%s\",\"name\":\"%s\"}", peers[i].id, peers[i].name);
            call(e, event, s, -1);
            continue;
        }
        LOCK;
        int trusted = !strcmp(peers[i].trust, "trusted");
        snprintf(s, 100, "%s", peers[i].name);
        UNLOCK;
        if (!trusted || !(b = strchr(line, '{'))) { dprintf(fd, "{\"error\":\"%s\"}\n", trusted ? "not a JSON request" : "this machine is not trusted"); continue; }
        for (b++; *b == ' '; b++);
        char *req = malloc(n + 120);
        sprintf(req, "{\"from\":\"%s\"%s%s", s, *b == '}' ? "" : ",", b);
        call(e, handle, req, fd);
        free(req);
    }
    LOCK;
    if (i >= 0 && peers[i].fd == fd) peers[i].fd = -1;
    UNLOCK;
    free(line);
    fclose(in);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *accepting(void *arg) {
    pthread_t t;
    for (int c; (c = accept((int) (long) arg, NULL, NULL)) >= 0; pthread_detach(t)) pthread_create(&t, NULL, serve, (void *) (long) c);
    return NULL;
}

JNIEXPORT void CORE(nativeInit)(JNIEnv *e, jclass c, jobject context) { (*e)->GetJavaVM(e, &vm); }

JNIEXPORT jstring CORE(nativeStart)(JNIEnv *e, jclass c, jobject h, jbyteArray key, jstring config) {
    jclass k = (*e)->GetObjectClass(e, h);
    const char *sig = "(Ljava/lang/String;)Ljava/lang/String;";
    handle = (*e)->GetMethodID(e, k, "handle", sig);
    event = (*e)->GetMethodID(e, k, "event", sig);
    host = (*e)->NewGlobalRef(e, h); /* the last one is kept: a connection may still call it */
    LOCK;
    running = 1;
    if (lfd < 0) {
        struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(7878), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
        int one = 1, l = socket(AF_INET, SOCK_STREAM, 0);
        pthread_t t;
        setsockopt(l, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        err[0] = 0;
        if (bind(l, (struct sockaddr *) &a, sizeof a) || listen(l, 16)) snprintf(err, sizeof err, "listen: %s", strerror(errno)), close(l);
        else pthread_create(&t, NULL, accepting, (void *) (long) (lfd = l)), pthread_detach(t);
    }
    UNLOCK;
    return (*e)->NewStringUTF(e, err);
}

JNIEXPORT void CORE(nativeStop)(JNIEnv *e, jclass c) {
    LOCK;
    if (lfd >= 0) shutdown(lfd, SHUT_RDWR), close(lfd);
    for (int i = 0; i < count; i++) if (peers[i].fd >= 0) shutdown(peers[i].fd, SHUT_RDWR);
    lfd = -1, running = 0;
    UNLOCK;
}

JNIEXPORT jstring CORE(nativeStatus)(JNIEnv *e, jclass c) {
    char s[300], v[110];
    LOCK;
    snprintf(v, sizeof v, *err ? "\"%s\"" : "null", err);
    snprintf(s, sizeof s, "{\"running\":%s,\"relayConnected\":%s,\"signedOut\":false,\"enrollError\":%s}", running ? "true" : "false", lfd >= 0 ? "true" : "false", v);
    UNLOCK;
    return (*e)->NewStringUTF(e, s);
}

JNIEXPORT jstring CORE(nativePeers)(JNIEnv *e, jclass c, jboolean refresh) {
    static char out[64 * 300] = "[";
    int n = 1;
    LOCK;
    for (int i = 0; i < count; i++)
        if (*peers[i].name) n += sprintf(out + n, "%s{\"nodeId\":\"%s\",\"name\":\"%s\",\"trust\":\"%s\"}", n > 1 ? "," : "", peers[i].id, peers[i].name, peers[i].trust);
    strcpy(out + n, "]");
    jstring r = (*e)->NewStringUTF(e, out);
    UNLOCK;
    return r;
}

JNIEXPORT void CORE(nativeSetTrust)(JNIEnv *e, jclass c, jstring node, jstring state) {
    const char *id = (*e)->GetStringUTFChars(e, node, NULL), *s = (*e)->GetStringUTFChars(e, state, NULL);
    LOCK;
    int i = peer(id);
    if (i >= 0) snprintf(peers[i].trust, 10, "%s", s);
    UNLOCK;
    (*e)->ReleaseStringUTFChars(e, node, id);
    (*e)->ReleaseStringUTFChars(e, state, s);
}

JNIEXPORT jbyteArray CORE(nativeNewKey)(JNIEnv *e, jclass c) {
    jbyte k[32];
    jbyteArray r = (*e)->NewByteArray(e, 32);
    getrandom(k, 32, 0);
    (*e)->SetByteArrayRegion(e, r, 0, 32, k);
    return r;
}
