#!/usr/bin/perl
# Rewrites an unpacked library AAR's res/ so that Debian's aapt v1 (API 29 framework) compiles it:
# short <id name=".."/> tags, android: attrs redeclared with a format, forward @id references,
# and resource dirs qualified for API levels above 29.
use strict; use warnings; use File::Find; use File::Path qw(remove_tree);
my $res = shift or die "usage: fix-res.pl <res dir>\n";
opendir(my $dh, $res) or die; 
for my $d (readdir $dh) {
  next if $d =~ /^\./;
  if ($d =~ /-v(\d+)(?:-|$)/ && $1 > 29) { remove_tree("$res/$d"); }
}
closedir $dh;
my %ids;
find(sub {
  return unless /\.xml$/;
  my $f = $File::Find::name;
  local $/; open(my $in, '<', $f) or die; my $x = <$in>; close $in;
  my $o = $x;
  $ids{$1} = 1 while $x =~ /\@\+id\/([A-Za-z0-9_.]+)/g;
  $x =~ s/<id\s+name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
  $x =~ s/(<attr\s+)format="[^"]*"\s+(name="android:[^"]*")/$1$2/g;
  $x =~ s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
  $x =~ s{(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)}{
    my ($a, $b, $c) = ($1, $2, $3); my %seen;
    $b =~ s/(\s*<attr\s+name="([^"]+)"[^>]*?\/>)/$seen{$2}++ ? "" : $1/ge;
    "$a$b$c" }gse;
  if ($x ne $o) { open(my $out, '>', $f) or die; print $out $x; close $out; }
}, $res);
if (%ids) {
  mkdir "$res/values" unless -d "$res/values";
  open(my $out, '>', "$res/values/aapt1_predeclared_ids.xml") or die;
  print $out "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
  print $out "  <item type=\"id\" name=\"$_\"/>\n" for sort keys %ids;
  print $out "</resources>\n"; close $out;
}
