// Shows a tap on a discussion post's like link at once, before the reload brings the server's
// count: the icon, the count beside it and the link flip, so that the next tap undoes the like.
// The flip waits until the tapped link has been followed.
function toggleLike(id) {
    setTimeout(function () {
        var link = document.getElementById('gl' + id);
        var icon = document.getElementById(id);
        var count = document.getElementById('sp' + id);
        var liked = link.href.indexOf('discussionpostunlike') >= 0;
        link.href = liked ? link.href.replace('discussionpostunlike', 'discussionpostlike')
                          : link.href.replace('discussionpostlike', 'discussionpostunlike');
        icon.src = 'file:///android_asset/' + (liked ? 'icon-like.png' : 'icon-like-selected.png');
        count.innerHTML = parseInt(count.innerHTML, 10) + (liked ? -1 : 1);
    }, 0);
}
