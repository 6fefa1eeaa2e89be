/* Stand-in for libOrion.so: crashLibrary() crashes the calling process. */
void crashLibrary(void)
{
	*(volatile int *)0 = 0;
}
