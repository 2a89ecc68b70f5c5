/* JNI bridge behind NativeGitBridge: runs githug_git_main from the bundled libgit.so in a forked child. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define FN(name) JNIEXPORT jobjectArray JNICALL Java_solutions_tretter_githugandroid_NativeGitBridge_##name
extern char **environ;
typedef struct { int id, pid, in, out; } session;
typedef struct { char *p; size_t n, cap; } buf;
static session sessions[64];
static int next_id = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void put(buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) b->p = realloc(b->p, b->cap = (b->n + n + 1) * 2);
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

/* Reads until EOF (blocking fd) or until no more data is available (non-blocking fd). */
static void drain(int fd, buf *b) {
    char t[4096];
    ssize_t r;
    while ((r = read(fd, t, sizeof t)) > 0 || (r < 0 && errno == EINTR)) if (r > 0) put(b, t, r);
}

/* Java strings cross as real UTF-8 bytes, not JNI's modified UTF-8. */
static jstring jstr(JNIEnv *e, const char *s, size_t n) {
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V"), a, (*e)->NewStringUTF(e, "UTF-8"));
}

static char *cstr(JNIEnv *e, jstring s) {
    if (!s) return strdup("");
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jbyteArray a = (*e)->CallObjectMethod(e, s, (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B"), cs);
    if ((*e)->ExceptionCheck(e)) return (*e)->ExceptionClear(e), strdup("");
    jsize n = (*e)->GetArrayLength(e, a);
    char *r = calloc(n + 1, 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)r);
    (*e)->DeleteLocalRef(e, a); (*e)->DeleteLocalRef(e, cs); (*e)->DeleteLocalRef(e, c);
    return r;
}

static char **cvec(JNIEnv *e, jobjectArray a) {
    jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
    char **v = calloc(n + 1, sizeof *v);
    for (jsize i = 0; i < n; i++) {
        jobject s = (*e)->GetObjectArrayElement(e, a, i);
        v[i] = cstr(e, s);
        (*e)->DeleteLocalRef(e, s);
    }
    return v;
}

static void freevec(char **v) { for (char **p = v; *p; p++) free(*p); free(v); }

/* Result array: the n-1 given fields, then the output text. */
static jobjectArray strings(JNIEnv *e, int n, const char **v, buf *out) {
    jobjectArray r = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
    for (int i = 0; i < n - 1; i++) (*e)->SetObjectArrayElement(e, r, i, (*e)->NewStringUTF(e, v[i]));
    (*e)->SetObjectArrayElement(e, r, n - 1, jstr(e, out->p ? out->p : "", out->n));
    free(out->p);
    return r;
}

static int code(int st) { return WIFEXITED(st) ? WEXITSTATUS(st) : 128 + WTERMSIG(st); }

/* Forks a child running githug_git_main with stdout+stderr on *out and stdin on *in (or /dev/null). */
static int spawn(JNIEnv *e, jstring lib, jstring wd, jobjectArray av, jobjectArray ev, int *in, int *out, buf *err) {
    char *l = cstr(e, lib), *d = cstr(e, wd), **argv = cvec(e, av), **envp = cvec(e, ev);
    int pid = -1, ip[2] = {-1, -1}, op[2] = {-1, -1}, argc = 0;
    void *h = dlopen(l, RTLD_NOW | RTLD_LOCAL);
    int (*git_main)(int, char **) = h ? (int (*)(int, char **))dlsym(h, "githug_git_main") : NULL;
    while (argv[argc]) argc++;
    const char *m = git_main ? NULL : dlerror();
    if (!git_main) {
        put(err, m ? m : "githug_git_main not found", strlen(m ? m : "githug_git_main not found"));
    } else if (pipe2(op, O_CLOEXEC) || (in && pipe2(ip, O_CLOEXEC)) || (pid = fork()) < 0) {
        m = strerror(errno);
        put(err, m, strlen(m));
        pid = -1;
        close(op[0]); close(op[1]); close(ip[0]); close(ip[1]);
    } else if (pid == 0) {
        sigset_t s;
        sigemptyset(&s);
        sigprocmask(SIG_SETMASK, &s, NULL);
        for (int i = 1; i < NSIG; i++) signal(i, SIG_DFL);
        dup2(in ? ip[0] : open("/dev/null", O_RDONLY), 0);
        dup2(op[1], 1);
        dup2(op[1], 2);
#ifdef SYS_close_range
        syscall(SYS_close_range, 3, ~0U, 0);
#endif
        environ = envp;
        if (chdir(d)) { perror(d); _exit(127); }
        int rc = git_main(argc, argv);
        fflush(NULL);
        _exit(rc);
    } else {
        close(op[1]); close(ip[0]);
        *out = op[0];
        if (in) *in = ip[1];
    }
    free(l); free(d); freevec(argv); freevec(envp);
    return pid;
}

FN(runGitMainNative)(JNIEnv *e, jobject self, jstring lib, jstring wd, jobjectArray av, jobjectArray ev) {
    buf out = {0};
    int fd, st = 0, rc = -1, pid = spawn(e, lib, wd, av, ev, NULL, &fd, &out);
    char c[16];
    if (pid > 0) {
        drain(fd, &out);
        close(fd);
        while (waitpid(pid, &st, 0) < 0 && errno == EINTR) {}
        rc = code(st);
    }
    snprintf(c, sizeof c, "%d", rc);
    const char *v[] = {c};
    return strings(e, 2, v, &out);
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Like the host session: wait up to a second for output, stop once it arrives (and settles) or the child exits. */
static jobjectArray session_result(JNIEnv *e, session *s, buf *out) {
    int st, done = 0;
    long deadline = now_ms() + 1000;
    char id[16], rc[16] = "";
    for (;;) {
        size_t before = out->n;
        drain(s->out, out);
        if ((done = waitpid(s->pid, &st, WNOHANG) == s->pid) || (out->n && out->n == before) || now_ms() >= deadline) break;
        struct pollfd p = {s->out, POLLIN, 0};
        if (poll(&p, 1, 25) > 0 && !(p.revents & POLLIN)) usleep(25000);
    }
    drain(s->out, out);
    snprintf(id, sizeof id, "%d", s->id);
    if (done) {
        snprintf(rc, sizeof rc, "%d", code(st));
        close(s->in); close(s->out);
        s->id = 0;
    }
    const char *v[] = {id, done ? "0" : "1", rc};
    return strings(e, 4, v, out);
}

static session *find(int id) {
    for (int i = 0; i < 64; i++) if (sessions[i].id == id) return &sessions[i];
    return NULL;
}

FN(startGitSessionNative)(JNIEnv *e, jobject self, jstring lib, jstring wd, jobjectArray av, jobjectArray ev) {
    buf out = {0};
    int in, fd, pid = -1;
    pthread_mutex_lock(&lock);
    session *s = find(0);
    if (!s) put(&out, "Too many native Git sessions.", 29);
    else pid = spawn(e, lib, wd, av, ev, &in, &fd, &out);
    jobjectArray r;
    if (pid < 0) {
        const char *v[] = {"0", "0", "-1"};
        r = strings(e, 4, v, &out);
    } else {
        *s = (session){next_id++, pid, in, fd};
        fcntl(fd, F_SETFL, O_NONBLOCK);
        r = session_result(e, s, &out);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

FN(writeGitSessionNative)(JNIEnv *e, jobject self, jint id, jstring input) {
    buf out = {0};
    jobjectArray r;
    pthread_mutex_lock(&lock);
    session *s = id > 0 ? find(id) : NULL;
    if (!s) {
        char ids[16];
        snprintf(ids, sizeof ids, "%d", (int)id);
        put(&out, "Native Git session is not running.", 34);
        const char *v[] = {ids, "0", "-1"};
        r = strings(e, 4, v, &out);
    } else {
        char *t = cstr(e, input);
        size_t n = strlen(t), off = 0;
        if (n && t[n - 1] != '\n') t[n++] = '\n'; /* one line; calloc left room for the NUL we overwrite */
        for (ssize_t w; off < n && ((w = write(s->in, t + off, n - off)) > 0 || errno == EINTR);) if (w > 0) off += w;
        free(t);
        r = session_result(e, s, &out);
    }
    pthread_mutex_unlock(&lock);
    return r;
}
