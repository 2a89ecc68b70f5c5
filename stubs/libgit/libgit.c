/*
 * Stand-in for the cross-compiled git that the app bundles on a device as libgit.so.
 * Like that build, it exports githug_git_main(argc, argv) and also runs as a program (so the
 * git-exec aliases pointing at it work); here it just runs the host's /usr/bin/git.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* Host git's own exec path, given by the build (git --exec-path). */
#ifndef HOST_GIT_EXEC_PATH
#define HOST_GIT_EXEC_PATH "/usr/lib/git-core"
#endif

extern char **environ;

int githug_git_main(int argc, char **argv) {
    char **args = calloc(argc + 2, sizeof *args), setup[4096];
    for (int i = 0; i < argc; i++) args[i] = argv[i];
    if (!argc) args[0] = "git";
    /* The app points GIT_EXEC_PATH at its alias folder; host git needs its own helpers. */
    const char *cur = getenv("GIT_EXEC_PATH");
    snprintf(setup, sizeof setup, "%s/git-sh-setup", cur ? cur : "");
    int keep = cur && !access(setup, F_OK);
    size_t n = 0, k = 0;
    while (environ[n]) n++;
    char **envp = calloc(n + 2, sizeof *envp);
    for (size_t i = 0; i < n; i++) if (keep || strncmp(environ[i], "GIT_EXEC_PATH=", 14)) envp[k++] = environ[i];
    if (!keep) envp[k++] = "GIT_EXEC_PATH=" HOST_GIT_EXEC_PATH;
    /* vfork: the caller may be a copy of a large process (the JVM), so nothing is copied. */
    pid_t pid = vfork();
    if (pid == 0) {
        execve("/usr/bin/git", args, envp);
        _exit(127);
    }
    int st = 0;
    free(args);
    free(envp);
    if (pid < 0 || waitpid(pid, &st, 0) < 0) return 127;
    return WIFEXITED(st) ? WEXITSTATUS(st) : 128 + WTERMSIG(st);
}

/* Entry point when the library itself is executed: argv comes from /proc/self/cmdline. */
#if defined(__aarch64__)
const char githug_interp[] __attribute__((section(".interp"))) = "/lib/ld-linux-aarch64.so.1";
#elif defined(__x86_64__)
const char githug_interp[] __attribute__((section(".interp"))) = "/lib64/ld-linux-x86-64.so.2";
__attribute__((force_align_arg_pointer))
#endif
void githug_entry(void) {
    static char buf[1 << 16];
    char *argv[1024];
    int argc = 0;
    FILE *f = fopen("/proc/self/cmdline", "r");
    size_t n = f ? fread(buf, 1, sizeof buf - 1, f) : 0;
    for (char *p = buf; p < buf + n && argc < 1023; p += strlen(p) + 1) argv[argc++] = p;
    argv[argc] = NULL;
    exit(githug_git_main(argc, argv));
}
